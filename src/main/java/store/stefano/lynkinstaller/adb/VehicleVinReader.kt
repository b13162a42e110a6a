/*
 * Finds a vehicle VIN that starts with L6T and is 17 characters long, in text returned by ADB
 * shell commands. readViaAdb tries each system property key in order, then each settings key in
 * the global, system and secure namespaces. As a last step it greps the whole property dump. It
 * returns the first value parseVin accepts and logs each command and any non-empty reply through
 * onLog. cleanShellText, parseVin and looksLikeVin form the shared normalisation that every source
 * passes through.
 */
package store.stefano.lynkinstaller.adb

/**
 * Reads the vehicle VIN via ADB (getprop, settings).
 */
object VehicleVinReader {
    private const val REQUIRED_PREFIX = "L6T"

    /** System property keys that may hold the VIN. */
    val ADB_PROPERTY_KEYS =
        arrayOf(
            "persist.vehicle.vin",
            "persist.car.vin",
            "persist.vendor.vin",
            "persist.sys.vehicle.vin",
            "persist.vendor.vehicle.vin",
            "persist.geely.vehicle.vin",
            "persist.ecarx.vehicle.vin",
            "persist.sys.vin",
            "ro.vehicle.vin",
            "ro.car.vin",
            "ro.boot.vin",
            "ro.vendor.vehicle.vin",
            "sys.vehicle.vin",
            "vendor.vehicle.vin",
        )

    /** Settings keys queried via `settings get`. */
    private val SETTINGS_KEYS =
        arrayOf(
            "geely_gpt_vin",
            "key_geely_gpt_ac_vin",
            "vin",
            "vehicle_vin",
            "car_vin",
        )

    /**
     * L6T plus 14 characters from A–Z and 0–9 excluding I, O and Q, for 17 in total. It is
     * unanchored, so find can locate it inside longer text, while matches requires the whole
     * string.
     */
    private val VIN_REGEX = Regex("L6T[A-HJ-NPR-Z0-9]{14}")
    /**
     * This class excludes lowercase letters, so it is applied only after uppercasing.
     */
    private val NON_VIN_CHARS = Regex("[^A-HJ-NPR-Z0-9]")

    fun cleanShellText(value: String?): String {
        return value?.replace("\r", "")?.trim().orEmpty()
    }

    fun looksLikeVin(value: String?): Boolean {
        val clean = value?.uppercase()?.takeIf { it.isNotBlank() } ?: return false
        return clean.startsWith(REQUIRED_PREFIX) && clean.matches(VIN_REGEX)
    }

    fun parseVin(raw: String?): String? {
        val input = raw?.takeIf { it.isNotBlank() } ?: return null
        val vinCandidate = cleanShellText(input).uppercase()
        // A contiguous 17-character run anywhere in the text wins first. Otherwise every non-VIN
        // character is stripped and the remainder must be exactly a VIN. For example, "L6T12345
        // 67890ABCD" fails find because of the space but becomes "L6T1234567890ABCD" and is
        // accepted.
        VIN_REGEX.find(vinCandidate)?.let { return it.value }
        val cleaned = NON_VIN_CHARS.replace(vinCandidate, "")
        return if (looksLikeVin(cleaned)) cleaned else null
    }

    /**
     * Tries VIN reading from multiple ADB sources.
     */
    fun readViaAdb(
        adb: AdbClient,
        onLog: (String) -> Unit = {},
    ): String? {
        for (key in ADB_PROPERTY_KEYS) {
            onLog("$ adb shell getprop $key")
            val output = cleanShellText(adb.shell("getprop", key).output)
            // Empty output is only left out of the log. It still goes to parseVin, which returns
            // null.
            if (output.isNotEmpty()) {
                onLog(output)
            }
            parseVin(output)?.let { return it }
        }

        for (key in SETTINGS_KEYS) {
            for (namespace in listOf("global", "system", "secure")) {
                onLog("$ adb shell settings get $namespace $key")
                val output = cleanShellText(adb.shell("settings", "get", namespace, key).output)
                // A missing settings key prints "null", which is kept out of the log. As "NULL"
                // does not start with L6T, it never parses as a VIN.
                if (output.isNotEmpty() && !output.equals("null", ignoreCase = true)) {
                    onLog(output)
                }
                parseVin(output)?.let { return it }
            }
        }

        // The pipe runs in a device-side sh. grep exits non-zero when nothing matches, and "||
        // true" makes the command succeed anyway.
        onLog("$ adb shell getprop | grep -iE 'vin|l6t'")
        val dump =
            adb
                .shellRaw(
                    "sh",
                    "-c",
                    "getprop 2>/dev/null | grep -iE 'vin|l6t' || true",
                ).output
        parseVinFromDump(dump)?.let {
            onLog("VIN found via grep: $it")
            return it
        }

        return null
    }

    /**
     * Tries progressively looser readings and returns the first hit. Each matching line is tried
     * whole, then as a bracketed value, then after ':' and '='. After that every line is tried,
     * and finally the entire dump.
     */
    private fun parseVinFromDump(dump: String?): String? {
        if (dump.isNullOrBlank()) {
            return null
        }
        val lines = dump.replace("\r", "").split('\n')
        lines
            .filter { line ->
                line.contains("vin", ignoreCase = true) || line.contains("L6T", ignoreCase = true)
            }.forEach { line ->
                parseVin(line)?.let { return it }
                // getprop prints "[key]: [value]". Cutting after the first ']', then after the
                // next '[', then before ']' leaves just the value.
                line
                    .substringAfter(']', "")
                    .substringAfter('[', "")
                    .substringBefore(']')
                    .let { parseVin(it) }
                    ?.let { return it }
                // substringAfter returns the whole line when the separator is absent, so such
                // lines are simply parsed again.
                parseVin(line.substringAfter(':'))?.let { return it }
                parseVin(line.substringAfter('='))?.let { return it }
            }
        // The last resort parses the full dump. Stripping non-VIN characters there can join text
        // from several lines.
        lines.forEach { line ->
            parseVin(line)?.let { return it }
        }
        return parseVin(dump)
    }
}
