/*
 * Pairs an exit code with output; success means exactly zero.
 */
package store.stefano.lynkinstaller.adb

data class AdbResult(val exitCode: Int, val output: String) {
    val success: Boolean get() = exitCode == 0
}
