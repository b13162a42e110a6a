package store.stefano.lynkinstaller.adb

import android.content.Context
import android.util.Base64

import com.flyfishxu.kadb.Kadb

import java.io.File

import kotlinx.coroutines.runBlocking

/**
 * ADB client backed by Kadb (`com.flyfishxu:kadb`).
 *
 * `prepare()` returns Ready unconditionally because Kadb has nothing to install.
 */
class AdbClient(
    context: Context,
) {

    private var connection: Kadb? = null
    private var connectedHost: String? = null
    private var connectedPort: Int = DEFAULT_PORT

    /**
     * Checked live on each call; false when never connected or after disconnect.
     */
    fun isConnected(): Boolean =
        connection != null && connection?.connectionCheck() == true

    sealed class PrepareResult {
        data class Ready(val path: String) : PrepareResult()

        // Never returned by prepare().
        data class MissingBinary(val abi: String) : PrepareResult()
    }

    /** Always reports ready; Kadb needs no binary. */
    fun prepare(): PrepareResult = PrepareResult.Ready("Kadb SDK")

    /**
     * Pair with a device using a pairing code. Returns exit code 0 on success.
     */
    fun pair(host: String, port: Int, pairCode: String): AdbResult {
        return try {
            // Kadb.pair is a `suspend` function, so block on it here.
            runBlocking {
                Kadb.pair(host, port, pairCode)
            }
            AdbResult(0, "Successfully paired to $host:$port")
        } catch (e: Exception) {
            AdbResult(1, e.message ?: "Pairing failed")
        }
    }

    /** Open a connection to [host] on [port]. */
    fun connect(host: String, port: Int = DEFAULT_PORT): AdbResult {
        // Any earlier connection is closed first, so a failed connect leaves no connection at all.
        disconnect()
        return try {
            connection = Kadb.create(host, port)
            connectedHost = host
            connectedPort = port
            AdbResult(0, "connected to $host:$port")
        } catch (e: Exception) {
            AdbResult(1, e.message ?: "Connection failed")
        }
    }

    /**
     * Close errors are ignored; state is reset either way. The port is kept, but deviceLabel
     * reports "unknown" once the host is cleared.
     */
    fun disconnect() {
        try {
            connection?.close()
        } catch (e: Exception) {
        }
        connection = null
        connectedHost = null
    }

    /**
     * Run a shell command. Output is passed through
     * [VehicleVinReader.cleanShellText] and has newlines removed.
     * Use [shellRaw] for less processed output.
     */
    fun shell(vararg args: String): AdbResult {
        // 127 marks "not connected", apart from the 1 used when the call throws.
        val kadb = connection ?: return AdbResult(127, "ADB not connected")
        val command = args.joinToString(" ")
        return try {
            val response = kadb.shell(command)
            val cleaned = VehicleVinReader.cleanShellText(response.output)
                .replace("\n", "")
            AdbResult(response.exitCode, cleaned)
        } catch (e: Exception) {
            AdbResult(1, e.message ?: "Shell failed")
        }
    }

    /**
     * Run a shell command and return stdout with carriage returns and
     * trailing whitespace removed.
     */
    fun shellRaw(vararg args: String): AdbResult {
        val kadb = connection ?: return AdbResult(127, "ADB not connected")
        val command = args.joinToString(" ")
        return try {
            val response = kadb.shell(command)
            val cleaned = response.output.orEmpty().replace("\r", "")
            AdbResult(response.exitCode, cleaned.trimEnd())
        } catch (e: Exception) {
            AdbResult(1, e.message ?: "Shell failed")
        }
    }

    /** Install an APK from a local [File]. */
    fun install(apk: File, vararg options: String): AdbResult {
        val kadb = connection ?: return AdbResult(127, "ADB not connected")
        return try {
            // Success here means only that no exception was thrown.
            kadb.install(apk, *options)
            AdbResult(0, "Success")
        } catch (e: Exception) {
            AdbResult(1, e.message ?: "Install failed")
        }
    }

    /**
     * Write [content] to [remotePath] on the device by base64-encoding it
     * locally, writing it to a temporary file in chunks over the shell and
     * decoding it there.
     */
    fun pushTextFile(remotePath: String, content: String): AdbResult {
        // Example: 3000 bytes of UTF-8 become 4000 base64 characters, written as two
        // 2000-character chunks.
        val payload = Base64.encodeToString(content.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

        val tmp = "$remotePath.b64"
        // Removes leftovers from an earlier push so the first chunk does not follow stale data.
        shell("rm", "-f", tmp, remotePath)

        // Append the base64 blob in ~2 KB chunks so no single shell command gets huge.
        payload.chunked(2000).forEachIndexed { index, chunk ->
            val redirect = if (index == 0) ">" else ">>"
            // The first chunk overwrites with >, later ones append with >>. Base64 text has no
            // single quotes, so each chunk stays inside '...'.
            val step = shell("printf '%s' '$chunk' $redirect '$tmp'")
            // Stops at the first failed chunk; the partial temp file stays on the device.
            if (!step.success) return step
        }

        // Try `base64 -d` first, then `base64 --decode`.
        val decodeOk = shell("base64 -d '$tmp' > '$remotePath' && rm -f '$tmp'")
        if (!decodeOk.success) {
            val decodeFallback = shell("base64 --decode '$tmp' > '$remotePath' && rm -f '$tmp'")
            // The temp file is removed only after a successful decode, because of &&.
            if (!decodeFallback.success) return decodeFallback
        }
        return AdbResult(0, "pushed $remotePath")
    }

    /** Host and port of the connected device, or "unknown". */
    fun deviceLabel(): String =
        connectedHost?.let { "$it:$connectedPort" } ?: "unknown"

    companion object {
        /**
         * Standard TCP port for adb over the network.
         */
        const val DEFAULT_PORT = 5555
    }
}
