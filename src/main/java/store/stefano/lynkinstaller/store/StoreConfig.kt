/*
 * Resolves the store API base URL. The build-time value wins unless it is blank or contains
 * YOUR_WORKER; otherwise store_api_url from the bundled store_config.json asset is used, or an
 * empty string if that asset cannot be read.
 */
package store.stefano.lynkinstaller.store

import android.content.Context
import org.json.JSONObject
import store.stefano.lynkinstaller.BuildConfig

object StoreConfig {

    fun apiBase(context: Context): String {
        val built = BuildConfig.STORE_API_URL.trim()
        if (built.isNotBlank() && !built.contains("YOUR_WORKER")) return built
        return try {
            val json = context.assets.open("store_config.json").bufferedReader().use { it.readText() }
            JSONObject(json).optString("store_api_url", "").trim()
        } catch (_: Exception) {
            ""
        }
    }
}
