/*
 * Downloads the store APK into app-private storage and works out which permissions to grant it.
 * prepare first fetches the store's version info to build a label such as "1.4 (12)". It then
 * downloads to one fixed file, passing that label along with every progress update. Any thrown
 * exception or an empty file becomes an Error result rather than escaping. requestedPermissions
 * merges the permissions declared in the downloaded archive with two fixed lists, so it still
 * returns names when the archive cannot be read.
 */
package store.stefano.lynkinstaller.adb

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import store.stefano.lynkinstaller.auth.SessionExpiredException
import store.stefano.lynkinstaller.store.StoreApiClient
import store.stefano.lynkinstaller.store.StoreUpdateInfo

/**
 * Downloads the store APK and lists the permissions it should be granted.
 */
class StoreApkProvider(context: Context) {
    private val appContext = context.applicationContext
    private val storeApiClient = StoreApiClient(appContext)
    /**
     * Every prepare call downloads to this same path, and a Ready result always carries this File.
     */
    private val target = File(appContext.filesDir, "lynkstore.apk")

    sealed class PrepareResult {
        data class Ready(val file: File) : PrepareResult()
        data class Error(val message: String) : PrepareResult()
    }

    fun prepare(onProgress: (Int, String?) -> Unit = { _, _ -> }): PrepareResult {
        return try {
            val storeInfo: StoreUpdateInfo? = storeApiClient.fetchStoreUpdateInfo()
            // The label is null when no update info comes back. Otherwise, versionName "1.4" with
            // versionCode 12 gives "1.4 (12)", and a blank name with code 0 gives just "?".
            val storeVersion = storeInfo?.let {
                val name = it.versionName.ifBlank { "?" }
                if (it.versionCode > 0) {
                    "$name (${it.versionCode})"
                } else {
                    name
                }
            }
            storeApiClient.downloadStoreApk(target) { progress ->
                onProgress(progress, storeVersion)
            }
            // A download can finish without throwing yet leave zero bytes. A missing file also
            // reports length 0, so both cases end here.
            if (target.length() <= 0L) {
                return PrepareResult.Error("Downloaded store APK is empty")
            }
            PrepareResult.Ready(target)
        } catch (error: SessionExpiredException) {
            PrepareResult.Error(error.message ?: "session expired")
        } catch (error: Exception) {
            PrepareResult.Error(error.message ?: "download failed")
        }
    }

    fun requestedPermissions(apk: File): List<String> {
        // Archive permissions come first, then the fallback and extra lists. distinct keeps the
        // first occurrence of each name, so an unreadable archive still yields the 10 fixed names.
        return (readPermissionsFromApk(apk) + FALLBACK_PERMISSIONS + EXTRA_PERMISSIONS).distinct()
    }

    private fun readPermissionsFromApk(apk: File): List<String> {
        if (!apk.exists()) {
            return emptyList()
        }
        // API 33 and later take the PackageInfoFlags overload. Older releases need the int-flag
        // overload; both ask only for GET_PERMISSIONS.
        val info =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.packageManager.getPackageArchiveInfo(
                    apk.absolutePath,
                    PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS.toLong()),
                )
            } else {
                @Suppress("DEPRECATION")
                appContext.packageManager.getPackageArchiveInfo(
                    apk.absolutePath,
                    PackageManager.GET_PERMISSIONS,
                )
            }
        // A null PackageInfo or a missing permissions array both give an empty list. Null and
        // blank entries are dropped.
        val requested = info?.requestedPermissions ?: return emptyList()
        return requested.filterNotNull().filter { it.isNotBlank() }
    }

    companion object {
        const val STORE_PACKAGE = "store.stefano.appstore"

        val FALLBACK_PERMISSIONS =
            listOf(
                "android.permission.INTERNET",
                "android.permission.QUERY_ALL_PACKAGES",
                "android.permission.REQUEST_INSTALL_PACKAGES",
                "android.permission.REQUEST_DELETE_PACKAGES",
            )

        val EXTRA_PERMISSIONS =
            listOf(
                "android.permission.INSTALL_PACKAGES",
                "android.permission.DELETE_PACKAGES",
                "android.permission.WRITE_SETTINGS",
                "android.permission.WRITE_SECURE_SETTINGS",
                "android.permission.INTERACT_ACROSS_USERS",
                "android.permission.INTERACT_ACROSS_USERS_FULL",
            )

        /**
         * These are bare operation names without the "android.permission." prefix used in the
         * lists above.
         */
        val APP_OPS =
            listOf(
                "REQUEST_INSTALL_PACKAGES",
                "REQUEST_DELETE_PACKAGES",
                "WRITE_SETTINGS",
                "WRITE_SECURE_SETTINGS",
                "MANAGE_EXTERNAL_STORAGE",
            )
    }
}
