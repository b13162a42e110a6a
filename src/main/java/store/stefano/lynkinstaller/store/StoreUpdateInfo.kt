/*
 * Holds the catalog entry describing the store APK, parsed leniently so that absent fields become
 * empty strings or zero rather than errors.
 */
package store.stefano.lynkinstaller.store

import org.json.JSONObject

data class StoreUpdateInfo(
    val apkFile: String,
    val packageName: String,
    val versionCode: Long,
    val versionName: String,
    val sizeBytes: Long,
    val updatedAt: String
) {
    companion object {
        fun fromJson(root: JSONObject): StoreUpdateInfo = StoreUpdateInfo(
            apkFile = root.optString("apk_file", ""),
            packageName = root.optString("package_name", ""),
            versionCode = root.optLongCompat("version_code", "versionCode"),
            versionName = root.optString("version_name", root.optString("versionName", "")).trim(),
            sizeBytes = root.optLong("size_bytes", 0L),
            updatedAt = root.optString("updated_at", "")
        )

        /**
         * Returns the value of the first listed key that holds a number or a numeric string, so
         * "42 " gives 42. A present but non-numeric value passes to the next name, and 0 results
         * if none match.
         */
        private fun JSONObject.optLongCompat(vararg names: String): Long {
            for (name in names) {
                if (this.has(name)) {
                    when (val v = this.opt(name)) {
                        is Number -> return v.toLong()
                        is String -> v.trim().toLongOrNull()?.let { return it }
                    }
                }
            }
            return 0L
        }
    }
}
