// Stand-in replacement for com.flyfishxu:kadb (served by no registry here): hands on to dev.mobile:dadb.
package com.flyfishxu.kadb

import dadb.AdbShellResponse
import dadb.Dadb
import java.io.File

class Kadb private constructor(private val dadb: Dadb) {
    fun connectionCheck(): Boolean = runCatching { dadb.shell("true").exitCode == 0 }.getOrDefault(false)

    fun shell(command: String): AdbShellResponse = dadb.shell(command)

    fun install(file: File, vararg options: String) = dadb.install(file, *options)

    fun close() = dadb.close()

    companion object {
        /** Connects at once (dadb connects lazily), so an unreachable host throws here. */
        fun create(host: String, port: Int): Kadb {
            val dadb = Dadb.create(host, port, keyPair = null, connectTimeout = 5000)
            try {
                dadb.supportsFeature("shell_v2")
            } catch (e: Throwable) {
                runCatching { dadb.close() }
                throw e
            }
            return Kadb(dadb)
        }

        suspend fun pair(host: String, port: Int, pairingCode: String): Unit =
            throw UnsupportedOperationException("ADB pairing is not supported by this Kadb replacement")
    }
}
