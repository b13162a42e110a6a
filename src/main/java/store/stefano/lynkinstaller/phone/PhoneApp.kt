/*
 * Holds one app entry from the store API and builds its icon, APK and detail URLs by appending
 * fixed paths to a caller-supplied base.
 */
package store.stefano.lynkinstaller.phone

/** App-Eintrag der App-Store-API. */
data class PhoneApp(
    val id: Int,
    val title: String,
    val category: String,
    val sizeBytes: Long,
    val iconFile: String,
    val apkFile: String,
    val description: String = "",
    val descriptionDe: String = "",
    val enabled: Boolean = true,
    val packageName: String? = null,
    val versionCode: Long = 0,
    val versionName: String = "",
) {
    /**
     * For example, base B and iconFile a.png give B/v1/phoneapps/icon/a.png; the file name is
     * inserted unescaped.
     */
    fun iconUrl(storeApiBase: String): String =
        "${storeApiBase.trimEnd(*charArrayOf())}/v1/phoneapps/icon/$iconFile"

    fun apkUrl(storeApiBase: String): String =
        "${storeApiBase.trimEnd(*charArrayOf())}/v1/phoneapps/apk/$apkFile"

    /**
     * Uses the numeric id plus a .json suffix, for example id 42 gives
     * B/v1/phoneapps/apps/42.json.
     */
    fun detailUrl(storeApiBase: String): String =
        "${storeApiBase.trimEnd(*charArrayOf())}/v1/phoneapps/apps/$id.json"
}
