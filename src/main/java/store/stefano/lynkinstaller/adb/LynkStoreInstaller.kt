/*
 * Drives one ADB session against a device at host:port to pair, connect, install the store APK,
 * grant its permissions, read the vehicle VIN and uninstall the store again, passing most commands
 * and their output to onLog. The public methods return null on success or a localized error string
 * on failure. installStore runs connect, the APK download through StoreApkProvider, the
 * current-user lookup, the install with one retry, the permission and app-op grants, the VIN read
 * and an optional auth session transfer, in that order. All steps share the single AdbClient, so
 * shell and install calls rely on a connection that connect sets up first.
 */
package store.stefano.lynkinstaller.adb

import android.content.Context
import store.stefano.lynkinstaller.R
import store.stefano.lynkinstaller.auth.AuthSessionPayload
import store.stefano.lynkinstaller.auth.AuthSessionTransfer
import java.io.File

class LynkStoreInstaller(
    context: Context,
    private val onLog: (String) -> Unit
) {
    /**
     * The application context is kept so this object can outlive the Context it was built with.
     */
    private val appContext = context.applicationContext
    private val adb = AdbClient(appContext)
    private val apkProvider = StoreApkProvider(appContext)

    /**
     * Returns null once the ADB client is ready; if the binary is missing it logs nothing and
     * returns a message naming the ABI.
     */
    fun prepareAdb(): String? {
        return when (val result = adb.prepare()) {
            is AdbClient.PrepareResult.Ready -> {
                log("$ adb (Kadb SDK: ${result.path})")
                null
            }
            is AdbClient.PrepareResult.MissingBinary ->
                appContext.getString(R.string.log_adb_missing_copy, result.abi)
        }
    }

    /**
     * A port that is not a number fails at once with code 1 and adb is never called; the pairing
     * code is masked in the log.
     */
    fun pair(host: String, pairPort: String, pairCode: String): String? {
        val port = pairPort.toIntOrNull()
            ?: return appContext.getString(R.string.error_pairing_failed, 1)
        log("$ adb pair $host:$pairPort ******")
        val result = adb.pair(host, port, pairCode)
        log(result.output)
        // A false success flag is still accepted when the output mentions "success" in any case.
        return if (result.success || result.output.contains("success", ignoreCase = true)) {
            null
        } else {
            appContext.getString(R.string.error_pairing_failed, result.exitCode)
        }
    }

    /**
     * Tries host:port first, then host on DEFAULT_PORT; e.g. port "abc" connects on DEFAULT_PORT
     * while the log shows "host:abc".
     */
    fun connect(host: String, port: String = "5555"): String? {
        val connectPort = port.toIntOrNull() ?: AdbClient.DEFAULT_PORT
        val primaryServer = deviceSerial(host, port)
        log("$ adb connect $primaryServer")
        val primary = adb.connect(host, connectPort)
        log(primary.output)
        // The isConnected extension below accepts any one of three signals, so a result with a
        // false success flag can still count as connected.
        if (primary.isConnected()) {
            logConnectionReady(primaryServer)
            return null
        }

        log("$ adb connect $host")
        val fallback = adb.connect(host, AdbClient.DEFAULT_PORT)
        log(fallback.output)
        if (fallback.isConnected()) {
            logConnectionReady(host)
            return null
        }

        return appContext.getString(R.string.error_adb_not_connected, host)
    }

    /**
     * Returns the first error met; any error from connect is passed back unchanged.
     */
    fun installStore(host: String, port: String = "5555", authSession: AuthSessionPayload? = null): String? {
        connect(host, port)?.let { return it }

        val device = deviceSerial(host, port)

        log(appContext.getString(R.string.log_store_download_start))
        // The progress callback leaves out the version when it is null or blank.
        val apk = when (val prepared = apkProvider.prepare { current, version ->
            val message = if (version.isNullOrBlank()) {
                appContext.getString(R.string.log_store_download_progress, current)
            } else {
                appContext.getString(R.string.log_store_download_progress_version, current, version)
            }
            log(message)
        }) {
            is StoreApkProvider.PrepareResult.Ready -> prepared.file
            is StoreApkProvider.PrepareResult.Error ->
                return appContext.getString(R.string.error_store_apk_download, prepared.message)
        }
        // Integer division gives whole MiB, e.g. 5,767,168 bytes logs as 5.
        log(appContext.getString(R.string.log_store_download_done, apk.length() / 1024 / 1024))

        logConnectionReady(device)

        // The user id is needed for every --user argument below; without it the install stops
        // here.
        val target = getCurrentUser() ?: return appContext.getString(R.string.error_android_user)

        log("$ adb install --user $target -r -g ${apk.absolutePath}")
        // -r replaces an existing install and -g grants runtime permissions at install time.
        val install = adb.install(apk, "--user", "$target", "-r", "-g")
        log(install.output)
        // On failure the same command runs once more; the error code reported comes from that
        // second attempt.
        if (!install.success && !install.output.contains("Success", ignoreCase = true)) {
            log(appContext.getString(R.string.log_fallback_install))
            val fallback = adb.install(apk, "--user", "$target", "-r", "-g")
            log(fallback.output)
            if (!fallback.success && !fallback.output.contains("Success", ignoreCase = true)) {
                return appContext.getString(R.string.error_install_failed, fallback.exitCode)
            }
        }
        // The grant, VIN and verify steps only log, so their outcome never changes the return
        // value.
        grantStorePermissions(target, apk)
        readVehicleVin(logResult = true)
        verifyInstall()

        // The APK stays installed even when the session transfer fails and this message is
        // returned.
        if (authSession != null && !transferAuthSession(authSession, target)) {
            return appContext.getString(R.string.log_auth_transfer_failed)
        }

        return null
    }

    /**
     * Spinge la sessione in LYNK Store via adb (file bootstrap nella directory remota
     * dell'utente) e avvia il LoginActivity dello store.
     */
    private fun transferAuthSession(session: AuthSessionPayload, androidUserId: Int): Boolean {
        // Writes the session JSON to the bootstrap path for this user, then starts the store's
        // LoginActivity; each step must succeed before the next one runs.
        val json = AuthSessionTransfer.toJson(session)
        val dir = AuthSessionTransfer.remoteBootstrapDir(androidUserId)
        val path = AuthSessionTransfer.remoteBootstrapPath(androidUserId)

        log(appContext.getString(R.string.log_auth_transfer_start))

        log("$ adb shell mkdir -p $dir")
        // The directory has to exist before the push, so a failed mkdir stops the transfer.
        val mk = adb.shell("mkdir", "-p", dir)
        if (!mk.success) {
            log(mk.output.ifBlank { appContext.getString(R.string.log_no_output) })
            log(appContext.getString(R.string.log_auth_transfer_failed))
            return false
        }

        log("$ adb push $path")
        val push = adb.pushTextFile(path, json)
        log(push.output.ifBlank { appContext.getString(R.string.log_no_output) })
        if (!push.success) {
            log(appContext.getString(R.string.log_auth_transfer_failed))
            return false
        }
        // The chmod result is not checked.
        adb.shell("chmod", "664", path)

        val launch = "${StoreApkProvider.STORE_PACKAGE}/.LoginActivity"
        log("$ adb shell am start -W --user $androidUserId -n $launch")
        // -W makes am wait until the launch completes before returning output.
        val start = adb.shell("am", "start", "-W", "--user", "$androidUserId", "-n", launch)
        log(start.output.ifBlank { appContext.getString(R.string.log_no_output) })
        if (!start.success) {
            log(appContext.getString(R.string.log_auth_transfer_failed))
            return false
        }

        log(appContext.getString(R.string.log_auth_transfer_done))
        return true
    }

    /**
     * Removes the store for the current user and for user id current + 1, then checks whether any
     * install remains.
     */
    fun uninstallStore(host: String, port: String = "5555"): String? {
        connect(host, port)?.let { return it }

        val device = deviceSerial(host, port)
        logConnectionReady(device)

        val current = getCurrentUser() ?: return appContext.getString(R.string.error_android_user)
        uninstallForUserIfInstalled(current, StoreApkProvider.STORE_PACKAGE)

        // E.g. current user 10 gives passenger user 11.
        val passenger = current + 1
        if (isPackageInstalledForUser(passenger, StoreApkProvider.STORE_PACKAGE)) {
            log(appContext.getString(R.string.log_uninstall_passenger, passenger))
            uninstallForUser(passenger, StoreApkProvider.STORE_PACKAGE)
        }

        verifyUninstall(StoreApkProvider.STORE_PACKAGE)
        // pm path without --user decides the result; if the package is still found, the error uses
        // code 1.
        return if (isPackageInstalled(StoreApkProvider.STORE_PACKAGE)) {
            appContext.getString(R.string.error_uninstall_failed, 1)
        } else {
            null
        }
    }

    /**
     * Connects only when no connection exists; a failed connect returns null instead of an error
     * message.
     */
    fun readVehicleVin(host: String, port: String = "5555", logResult: Boolean = false): String? {
        if (!adb.isConnected()) {
            connect(host, port)?.let { return null }
        }
        return readVehicleVin(logResult)
    }

    fun readVehicleVin(logResult: Boolean = false): String? {
        // The VIN lookup itself is left to VehicleVinReader, which logs through the same callback.
        val vin = VehicleVinReader.readViaAdb(adb, ::log)
        if (vin != null) {
            if (logResult) {
                log(appContext.getString(R.string.log_vin, vin))
            }
            return vin
        }
        if (logResult) {
            log(appContext.getString(R.string.log_vin_unknown))
        }
        return null
    }

    private fun getCurrentUser(): Int? {
        log("$ adb shell am get-current-user")
        val result = adb.shell("am", "get-current-user")
        log(result.output)
        // First run of digits in the output
        return result.output.dropWhile { !it.isDigit() }.takeWhile { it.isDigit() }.toIntOrNull()
    }

    private fun grantStorePermissions(userId: Int, apk: File) {
        // Grants every permission returned for this APK plus each entry in APP_OPS, first for
        // userId and then for userId + 1 if the store is installed there.
        val permissions = apkProvider.requestedPermissions(apk)
        log(appContext.getString(R.string.log_grant_permissions_start, permissions.size, userId))
        StoreApkProvider.APP_OPS.forEach { op ->
            grantAppOp(userId, StoreApkProvider.STORE_PACKAGE, op)
        }
        permissions.forEach { permission ->
            grantPermission(userId, StoreApkProvider.STORE_PACKAGE, permission)
        }

        val passenger = userId + 1
        if (isPackageInstalledForUser(passenger, StoreApkProvider.STORE_PACKAGE)) {
            log(appContext.getString(R.string.log_grant_permissions_passenger, passenger))
            StoreApkProvider.APP_OPS.forEach { op ->
                grantAppOp(passenger, StoreApkProvider.STORE_PACKAGE, op)
            }
            permissions.forEach { permission ->
                grantPermission(passenger, StoreApkProvider.STORE_PACKAGE, permission)
            }
        }
    }

    private fun grantPermission(userId: Int, packageName: String, permission: String) {
        log("$ adb shell pm grant --user $userId $packageName $permission")
        val result = adb.shell("pm", "grant", "--user", "$userId", packageName, permission)
        val output = result.output.trim()
        // Grant failures are only logged; output counts as a failure when it is non-blank and not
        // benign.
        if (output.isNotBlank() && !output.isBenignGrantOutput()) {
            log(appContext.getString(R.string.log_grant_failed, permission, output))
        }
    }

    private fun grantAppOp(userId: Int, packageName: String, op: String) {
        log("$ adb shell cmd appops set --user $userId $packageName $op allow")
        val result = adb.shell("cmd", "appops", "set", "--user", "$userId", packageName, op, "allow")
        val output = result.output.trim()
        if (output.isNotBlank() && !output.isBenignGrantOutput()) {
            log(appContext.getString(R.string.log_appop_failed, op, output))
        }
    }

    /**
     * Counts as installed only with exit code 0 and a "package:" line in the output.
     */
    private fun isPackageInstalledForUser(userId: Int, packageName: String): Boolean {
        val result = adb.shell("pm", "path", "--user", "$userId", packageName)
        return result.exitCode == 0 && result.output.contains("package:")
    }

    /**
     * Case-insensitive substring check, so any output containing "granted", "already" or "success"
     * counts as benign.
     */
    private fun String.isBenignGrantOutput(): Boolean {
        val normalized = lowercase()
        return "granted" in normalized || "already" in normalized || "success" in normalized
    }

    /**
     * Only logs the path output for the store package.
     */
    private fun verifyInstall() {
        log("$ adb shell pm path ${StoreApkProvider.STORE_PACKAGE}")
        val result = adb.shell("pm", "path", StoreApkProvider.STORE_PACKAGE)
        log(result.output.ifBlank { appContext.getString(R.string.log_no_output) })
    }

    /**
     * Logs and skips when the package is missing for that user.
     */
    private fun uninstallForUserIfInstalled(userId: Int, packageName: String) {
        if (!isPackageInstalledForUser(userId, packageName)) {
            log(appContext.getString(R.string.log_uninstall_not_installed, userId))
            return
        }
        log(appContext.getString(R.string.log_uninstall_start, packageName, userId))
        uninstallForUser(userId, packageName)
    }

    /**
     * The uninstall result is logged but not checked; uninstallStore checks the outcome afterwards
     * with isPackageInstalled.
     */
    private fun uninstallForUser(userId: Int, packageName: String) {
        log("$ adb shell pm uninstall --user $userId $packageName")
        val result = adb.shell("pm", "uninstall", "--user", "$userId", packageName)
        log(result.output.ifBlank { appContext.getString(R.string.log_no_output) })
    }

    private fun verifyUninstall(packageName: String) {
        log(appContext.getString(R.string.log_uninstall_verify))
        log("$ adb shell pm path $packageName")
        val result = adb.shell("pm", "path", packageName)
        log(result.output.ifBlank { appContext.getString(R.string.log_no_output) })
    }

    private fun isPackageInstalled(packageName: String): Boolean {
        val result = adb.shell("pm", "path", packageName)
        return result.exitCode == 0 && result.output.contains("package:")
    }

    /**
     * Joins the raw strings, so an unparsed port shows up unchanged in the serial.
     */
    private fun deviceSerial(host: String, port: String): String = "$host:$port"

    /**
     * Only warns when the client reports no connection; it never aborts the caller.
     */
    private fun logConnectionReady(serial: String) {
        log("$ adb devices (connected: ${adb.deviceLabel()})")
        if (!adb.isConnected()) {
            log(appContext.getString(R.string.log_device_not_listed, serial))
        }
    }

    /**
     * Any one of the success flag, a "connected" mention in the output or a live client connection
     * is enough.
     */
    private fun AdbResult.isConnected(): Boolean =
        success || output.contains("connected", ignoreCase = true) || adb.isConnected()

    private fun log(line: String) {
        onLog(line)
    }
}
