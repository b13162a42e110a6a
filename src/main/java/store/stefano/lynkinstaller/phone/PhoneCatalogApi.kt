/*
 * Fetches the phone app catalog, app icons and APK files from the store API over authorized GET
 * requests. Each public call builds a URL from the configured API base and goes through
 * executeAuthorized. That method gets a session token, sends the request and retries once with a
 * forced token refresh on a 401. Failed responses become exceptions through mapHttpError, except
 * icon loads, which return null instead. Catalog JSON is parsed in the companion, so it needs no
 * instance, and decoded icons are kept in a per-instance cache keyed by app id.
 */
package store.stefano.lynkinstaller.phone

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import store.stefano.lynkinstaller.R
import store.stefano.lynkinstaller.auth.AuthManager
import store.stefano.lynkinstaller.auth.AuthResult
import store.stefano.lynkinstaller.auth.SecureTokenStore
import store.stefano.lynkinstaller.auth.SessionExpiredException
import store.stefano.lynkinstaller.auth.SupabaseConfig
import store.stefano.lynkinstaller.store.StoreConfig

class PhoneCatalogApi(context: Context) {

    private val appContext = context.applicationContext
    private val tokenStore = SecureTokenStore(appContext)
    private val authManager = AuthManager(appContext)
    /**
     * Only icons that decoded successfully are stored, so a failed load is tried again on the next
     * call; the concurrent map lets loadIcon run from several threads.
     */
    private val iconCache = ConcurrentHashMap<Int, Drawable>()

    /**
     * OkHttp's read timeout limits the wait between bytes, not the whole transfer, so a long APK
     * download can take more than 180 seconds in total.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    fun apiBase(): String = StoreConfig.apiBase(appContext)

    fun fetchCatalog(): PhoneCatalogResult {
        // A blank base aborts before any network call is made.
        val base = apiBase().ifBlank { throw IllegalStateException("Store API URL not configured") }
        val url = "${base.trimEnd('/')}/v1/phoneapps/catalog"
        val body = getAuthorizedBody(url)
        return parseCatalog(body)
    }

    fun downloadApk(app: PhoneApp, destination: File, onProgress: (Int) -> Unit) {
        val base = apiBase().ifBlank { throw IllegalStateException("Store API URL not configured") }
        downloadToFile(app.apkUrl(base), destination, onProgress)
    }

    fun loadIcon(app: PhoneApp): Drawable? {
        iconCache[app.id]?.let { return it }
        // Unlike fetchCatalog and downloadApk, a missing base gives null here instead of throwing.
        val base = apiBase().ifBlank { return null }
        return try {
            // Non-success responses and bytes that do not decode as an image both yield null
            // without touching the cache.
            val bytes = getAuthorizedBytes(app.iconUrl(base)) ?: return null
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
            BitmapDrawable(appContext.resources, bitmap).also { iconCache[app.id] = it }
        } catch (e: Exception) {
            Log.w("PhoneCatalogApi", "icon load failed for ${app.id}: ${e.message}")
            null
        }
    }

    /**
     * Streams the body into destination plus ".part" and renames it only after the whole body has
     * been read. The existing destination is therefore untouched if the download throws midway.
     * Progress is reported as a percentage from 0 to 100.
     */
    private fun downloadToFile(url: String, destination: File, onProgress: (Int) -> Unit) {
        executeAuthorized(url).use { response ->
            if (!response.isSuccessful) {
                throw mapHttpError(response.code, response.body?.string().orEmpty())
            }
            val body = response.body ?: throw IllegalStateException("Empty response")
            val total = body.contentLength()
            val tmp = File("${destination.absolutePath}.part")
            var downloaded = 0L
            var lastPct = -1
            body.byteStream().use { input ->
                FileOutputStream(tmp).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        output.write(buffer, 0, read)
                        downloaded += read
                        if (total > 0) {
                            // For example, a total of 10,000,000 bytes with 4,500,000 downloaded
                            // gives 45.
                            val pct = ((downloaded * 100) / total).toInt()
                            // report progress in steps of at least 3 percent, and always at 100
                            if (pct >= lastPct + 3 || pct == 100) {
                                // lastPct starts at -1, so the first report comes once pct reaches
                                // 2, then at 5, 8 and so on.
                                lastPct = pct
                                onProgress(pct)
                            }
                        }
                    }
                    // An unknown length (contentLength of -1) gives no intermediate progress, only
                    // this final 100.
                    if (total <= 0) onProgress(100)
                }
            }
            // The old file is removed only after the new one is fully written, so a failed delete
            // leaves the .part file behind.
            if (destination.exists() && !destination.delete()) {
                throw IllegalStateException("cannot replace old apk")
            }
            if (!tmp.renameTo(destination)) {
                throw IllegalStateException("cannot finish apk download")
            }
        }
    }

    private fun getAuthorizedBody(url: String): String {
        executeAuthorized(url).use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw mapHttpError(response.code, body)
            }
            return body
        }
    }

    private fun getAuthorizedBytes(url: String): ByteArray? {
        executeAuthorized(url).use { response ->
            if (!response.isSuccessful) return null
            return response.body?.bytes()
        }
    }

    /**
     * The caller owns the returned Response and must close it. A second 401 is returned as is,
     * where callers turn it into an exception or, for icons, null.
     */
    private fun executeAuthorized(url: String): Response {
        var token = requireAccessToken(refreshIfNeeded = true)
        var response = client.newCall(authorizedGet(url, token)).execute()
        if (response.code == 401) {
            response.close()
            token = requireAccessToken(refreshIfNeeded = true, forceRefresh = true)
            response = client.newCall(authorizedGet(url, token)).execute()
        }
        return response
    }

    private fun authorizedGet(url: String, accessToken: String): Request =
        Request.Builder()
            .url(url)
            .get()
            .addHeader("Authorization", "Bearer $accessToken")
            .addHeader("apikey", SupabaseConfig.anonKey)
            .addHeader("Accept", "*/*")
            .addHeader("User-Agent", "LynkInstaller/1.0")
            .build()

    /**
     * forceRefresh takes precedence over refreshIfNeeded. The last branch reads the stored token
     * without calling AuthManager. Any AuthResult.Error becomes a SessionExpiredException.
     */
    private fun requireAccessToken(
        refreshIfNeeded: Boolean,
        forceRefresh: Boolean = false,
    ): String {
        val result = when {
            forceRefresh -> authManager.refreshSession()
            refreshIfNeeded -> authManager.ensureValidSession()
            else -> {
                val token = tokenStore.getAccessToken()
                if (token.isNullOrBlank()) {
                    AuthResult.Error(appContext.getString(R.string.error_session_expired))
                } else {
                    AuthResult.Success(token)
                }
            }
        }
        return when (result) {
            is AuthResult.Success -> result.accessToken
            is AuthResult.Error -> throw SessionExpiredException(result.message)
        }
    }

    /**
     * A 401 keeps only the message, while other codes carry it. For example, a 404 with body
     * {"error":"not found"} becomes "HTTP 404: not found".
     */
    private fun mapHttpError(code: Int, body: String): Exception {
        val msg = parseErrorMessage(body) ?: "HTTP $code"
        return if (code == 401) {
            SessionExpiredException(msg)
        } else {
            IllegalStateException("HTTP $code: $msg")
        }
    }

    /**
     * Prefers "error", then "message". JSON with neither gives null, so the caller falls back to
     * "HTTP code". A non-JSON body is returned cut to 200 characters.
     */
    private fun parseErrorMessage(body: String): String? {
        if (body.isBlank()) return null
        return try {
            val json = JSONObject(body)
            json.optString("error").takeIf { it.isNotBlank() }
                ?: json.optString("message").takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            body.take(200).takeIf { it.isNotBlank() }
        }
    }

    companion object {
        /**
         * A missing "apps" array gives an empty list, and entries that are not objects are
         * skipped. Disabled apps are dropped and the rest are sorted by ascending id. version
         * defaults to 1.
         */
        fun parseCatalog(jsonText: String): PhoneCatalogResult {
            val json = JSONObject(jsonText)
            val appsJson = json.optJSONArray("apps") ?: JSONArray()
            val apps = buildList {
                for (i in 0 until appsJson.length()) {
                    val obj = appsJson.optJSONObject(i) ?: continue
                    val app = parseApp(obj)
                    if (app.enabled) add(app)
                }
            }.sortedBy { it.id }
            return PhoneCatalogResult(
                version = json.optInt("version", 1),
                updatedAt = json.optString("updated_at", ""),
                apps = apps,
            )
        }

        /**
         * Missing fields fall back on the id. For example, id 7 with no file names yields "7.png",
         * "7.apk" and title "App 7". A blank package_name becomes null, and version_name falls
         * back to versionName.
         */
        fun parseApp(obj: JSONObject): PhoneApp {
            val id = obj.optInt("id", 0)
            return PhoneApp(
                id = id,
                title = obj.optString("title", "App $id"),
                category = obj.optString("category", ""),
                sizeBytes = obj.optLong("size_bytes", 0L),
                iconFile = obj.optString("icon_file", "$id.png"),
                apkFile = obj.optString("apk_file", "$id.apk"),
                description = obj.optString("description", ""),
                descriptionDe = obj.optString("description_de", ""),
                enabled = obj.optBoolean("enabled", true),
                packageName = obj.optString("package_name", "").trim().ifBlank { null },
                versionCode = obj.optLongCompat("version_code", "versionCode"),
                versionName = obj.optString("version_name", obj.optString("versionName", "")).trim(),
            )
        }

        /**
         * Keys are tried in order, and the first one holding a number or a numeric string wins.
         * For example, {"version_code":"abc","versionCode":12} yields 12. A fractional number is
         * truncated by toLong, and 0 is returned when nothing matches.
         */
        private fun JSONObject.optLongCompat(vararg keys: String): Long {
            for (key in keys) {
                if (!has(key)) continue
                when (val raw = opt(key)) {
                    is Number -> return raw.toLong()
                    is String -> raw.trim().toLongOrNull()?.let { return it }
                }
            }
            return 0L
        }
    }
}
