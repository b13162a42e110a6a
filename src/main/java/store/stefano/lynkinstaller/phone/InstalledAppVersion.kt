package store.stefano.lynkinstaller.phone

/** Version einer auf dem Handy installierten App. */
data class InstalledAppVersion(
    val versionCode: Long?,
    val versionName: String?,
)
