/*
 * Reads an app's installed version from PackageManager and compares it with the catalog entry to
 * choose between an installed label and an update label. installedVersion and isInstalled both go
 * through packageInfo, which turns any lookup exception into null, meaning not installed.
 * isUpdateAvailable prefers version codes and falls back to version names. statusLabel formats
 * that result, and cacheFileName builds a file name that changes with each catalog version.
 */
package store.stefano.lynkinstaller.phone

import android.content.Context
import android.content.pm.PackageInfo
import kotlin.math.max
import store.stefano.lynkinstaller.R

object PhoneAppVersions {
    fun installedVersion(
        context: Context,
        packageName: String
    ): InstalledAppVersion? {
        val packageInfo = packageInfo(context, packageName) ?: return null
        return InstalledAppVersion(
            versionCode = packageInfo.versionCodeCompat(),
            versionName = packageInfo.versionName?.trim()?.takeIf { it.isNotBlank() }
        )
    }

    fun isInstalled(context: Context, app: PhoneApp): Boolean {
        val packageName = app.packageName?.takeIf { it.isNotBlank() } ?: return false
        return packageInfo(context, packageName) != null
    }

    /**
     * Codes decide only when the catalog code is positive and the installed code is present; for
     * example, catalog 5 against installed 4 gives true. Otherwise both names must be non-blank,
     * or the result is false.
     */
    fun isUpdateAvailable(app: PhoneApp, installed: InstalledAppVersion?): Boolean {
        val current = installed ?: return false
        val currentCode = current.versionCode
        val availableCode = app.versionCode.takeIf { it > 0L }

        if (availableCode != null && currentCode != null) {
            return availableCode > currentCode
        }

        val currentName = current.versionName ?: return false
        val availableName = app.versionName.takeIf { it.isNotBlank() } ?: return false
        return compareVersions(currentName, availableName) < 0
    }

    fun statusLabel(
        context: Context,
        app: PhoneApp,
        installed: InstalledAppVersion?
    ): String {
        if (installed == null) return ""

        return if (isUpdateAvailable(app, installed)) {
            context.getString(
                R.string.phone_apps_status_update,
                installedVersionLabel(installed) ?: "?",
                catalogVersionLabel(app) ?: "?"
            )
        } else {
            context.getString(R.string.phone_apps_status_installed)
        }
    }

    /**
     * For example, id "maps", versionCode 12 and apkFile "maps.apk" give "maps12_maps.apk". A zero
     * or negative code becomes "0".
     */
    fun cacheFileName(app: PhoneApp): String {
        val versionToken = app.versionCode.takeIf { it > 0L }?.toString() ?: "0"
        return "${app.id}${versionToken}_${app.apkFile}"
    }

    /**
     * Both label helpers produce "name (code)", or only the part that exists, as in "2.1 (21)".
     * When they return null, statusLabel prints "?" in its place.
     */
    private fun installedVersionLabel(installed: InstalledAppVersion): String? {
        val name = installed.versionName.orEmpty()
        val code = installed.versionCode
        return when {
            name.isNotBlank() && code != null -> "$name ($code)"
            name.isNotBlank() -> name
            code != null -> code.toString()
            else -> null
        }
    }

    private fun catalogVersionLabel(app: PhoneApp): String? {
        val name = app.versionName.trim()
        val code = app.versionCode.takeIf { it > 0L }

        return when {
            name.isNotBlank() && code != null -> "$name ($code)"
            name.isNotBlank() -> name
            code != null -> code.toString()
            else -> null
        }
    }

    private fun packageInfo(context: Context, packageName: String): PackageInfo? {
        return try {
            context.packageManager.getPackageInfo(packageName, 0)
        } catch (_: Exception) {
            null
        }
    }

    private fun PackageInfo.versionCodeCompat(): Long {
        return longVersionCode
    }

    // Compares numeric parts pairwise; missing parts count as 0
    private fun compareVersions(current: String, available: String): Int {
        // mapNotNull drops parts that are not whole integers, so later parts move up a position.
        // For example, [1, 2] against [1, 2, 1] compares the third pair as 0 against 1 and returns
        // -1.
        val currentParts = current.split(*charArrayOf()).mapNotNull { it.toIntOrNull() }
        val availableParts = available.split(*charArrayOf()).mapNotNull { it.toIntOrNull() }

        for (index in 0 until max(currentParts.size, availableParts.size)) {
            val currentPart = currentParts.getOrElse(index) { 0 }
            val availablePart = availableParts.getOrElse(index) { 0 }
            if (currentPart != availablePart) return currentPart.compareTo(availablePart)
        }

        return 0
    }
}
