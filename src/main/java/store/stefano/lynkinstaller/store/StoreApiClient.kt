/*
 * Talks to the store backend over HTTP with a session bearer token. It fetches catalog metadata
 * describing the current store APK and streams that APK to a local file with progress callbacks.
 * Every request goes through executeAuthorized, which gets a token from AuthManager, sends a GET
 * and, on a 401, force-refreshes the session and retries once. downloadStoreApk calls
 * fetchStoreUpdateInfo first to learn the APK file name. mapHttpError turns non-success responses
 * into exceptions, taking their message from the body via parseErrorMessage.
 */
package store.stefano.lynkinstaller.store

import android.content.Context
import android.util.Log
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import store.stefano.lynkinstaller.R
import store.stefano.lynkinstaller.auth.AuthManager
import store.stefano.lynkinstaller.auth.AuthResult
import store.stefano.lynkinstaller.auth.SecureTokenStore
import store.stefano.lynkinstaller.auth.SessionExpiredException
import store.stefano.lynkinstaller.auth.SupabaseConfig

class StoreApiClient(context: Context) {

    private val appContext = context.applicationContext
    private val tokenStore = SecureTokenStore(appContext)
    private val authManager = AuthManager(appContext)
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(300, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Returns null when no API base is configured, and also on any failure, because every
     * exception is caught: network errors, non-2xx responses, session errors and malformed JSON.
     */
    fun fetchStoreUpdateInfo(): StoreUpdateInfo? {
        val base = StoreConfig.apiBase(appContext)
        if (base.isBlank()) return null
        val url = "${base.trimEnd(*charArrayOf())}/v1/store-catalog"
        return try {
            // The body is read before the status check so the error path can pass it to
            // mapHttpError; use closes the response either way.
            val body = executeAuthorized(url).use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw mapHttpError(response.code, text)
                }
                text
            }
            StoreUpdateInfo.fromJson(JSONObject(body))
        } catch (_: Exception) {
            null
        }
    }

    /**
     * A null or blank name gives the plain endpoint. Otherwise the name is URL-encoded into the
     * file parameter, so "my app.apk" becomes file=my+app.apk.
     */
    fun storeApkDownloadUrl(apkFile: String? = null): String {
        val base = StoreConfig.apiBase(appContext).trimEnd(*charArrayOf())
        return if (apkFile.isNullOrBlank()) {
            "$base/v1/store-apk"
        } else {
            "$base/v1/store-apk?file=${URLEncoder.encode(apkFile, "UTF-8")}"
        }
    }

    fun downloadStoreApk(destination: File, onProgress: (Int) -> Unit) {
        if (destination.exists() && !destination.delete()) {
            throw IllegalStateException("cannot replace cached store apk")
        }
        // If the catalog fetch fails, info is null and the download uses the endpoint without a
        // file parameter.
        val info = fetchStoreUpdateInfo()
        val downloadUrl = storeApkDownloadUrl(info?.apkFile?.takeIf { it.isNotBlank() })
        executeAuthorized(downloadUrl).use { response ->
            if (!response.isSuccessful) {
                val errBody = response.body?.string().orEmpty()
                throw mapHttpError(response.code, errBody)
            }
            val body = response.body ?: throw IllegalStateException("Empty response")
            // contentLength is -1 when no length is sent, which turns off percentage reporting
            // below.
            val totalBytes = body.contentLength()
            // Download into a staging file first, then move it over the destination.
            val staging = File(destination.absolutePath + ".part")
            body.byteStream().use { input ->
                staging.outputStream().use { output ->
                    val buffer = ByteArray(65536)
                    var downloadedBytes = 0L
                    var lastPercent = -1
                    var bytesRead: Int
                    while (input.read(buffer).also { bytesRead = it } != -1) {
                        output.write(buffer, 0, bytesRead)
                        downloadedBytes += bytesRead
                        if (totalBytes > 0) {
                            val percent = (downloadedBytes * 100L / totalBytes).toInt()
                            // Reports come in steps of at least 3 points, plus 100. Starting from
                            // -1 with 1,000,000 total bytes, the first 65,536-byte chunk gives 6%
                            // and is reported; the next report needs 9% or more.
                            if (percent >= lastPercent + 3 || percent == 100) {
                                lastPercent = percent
                                onProgress(percent)
                            }
                        }
                    }
                    // Without a known length the caller gets a single 100 once the stream ends.
                    if (totalBytes <= 0) {
                        onProgress(100)
                    }
                }
            }
            if (destination.exists() && !destination.delete()) {
                throw IllegalStateException("cannot replace old store apk")
            }
            // If deleting or renaming fails, an exception is thrown and the .part file stays on
            // disk.
            if (!staging.renameTo(destination)) {
                throw IllegalStateException("cannot finish store apk download")
            }
        }
    }

    /**
     * Builds the GET for both catalog and APK requests, with the token as a bearer credential and
     * the anon key in the apikey header.
     */
    private fun authorizedGet(url: String, accessToken: String): Request =
        Request.Builder()
            .url(url)
            .get()
            .addHeader("Authorization", "Bearer $accessToken")
            .addHeader("apikey", SupabaseConfig.anonKey)
            .addHeader("Accept", "application/vnd.android.package-archive")
            .addHeader("User-Agent", "LynkInstaller/1.0")
            .build()

    private fun executeAuthorized(url: String): Response {
        val token = requireAccessToken(refreshIfNeeded = true, forceRefresh = false)
        val response = client.newCall(authorizedGet(url, token)).execute()
        if (response.code != 401) {
            return response
        }
        // Retry once with a forcibly refreshed session token.
        response.close()
        Log.w(TAG, "store download unauthorized – refreshing JWT")
        val refreshed = requireAccessToken(refreshIfNeeded = true, forceRefresh = true)
        // The retry's response is returned whatever its status, so a second 401 becomes
        // SessionExpiredException in the caller's mapHttpError call.
        return client.newCall(authorizedGet(url, refreshed)).execute()
    }

    /**
     * forceRefresh takes precedence over refreshIfNeeded. With both false, only the stored token
     * is read, and a missing or blank token becomes an Error. Any Error is thrown as
     * SessionExpiredException.
     */
    private fun requireAccessToken(refreshIfNeeded: Boolean, forceRefresh: Boolean): String {
        val result = when {
            forceRefresh -> authManager.refreshSession()
            refreshIfNeeded -> authManager.ensureValidSession()
            else -> tokenStore.getAccessToken()?.takeIf { it.isNotBlank() }?.let { AuthResult.Success(it) }
                ?: AuthResult.Error(appContext.getString(R.string.error_session_expired))
        }
        return when (result) {
            is AuthResult.Success -> result.accessToken
            is AuthResult.Error -> throw SessionExpiredException(result.message)
        }
    }

    private fun mapHttpError(code: Int, body: String): Exception {
        // For example, a 401 with an empty body yields SessionExpiredException("HTTP 401").
        val detail = parseErrorMessage(body) ?: "HTTP $code"
        return when (code) {
            401 -> SessionExpiredException(detail)
            403 -> IllegalStateException("HTTP 403: $detail")
            else -> IllegalStateException("HTTP $code: $detail")
        }
    }

    private fun parseErrorMessage(body: String): String? {
        if (body.isBlank()) return null
        return try {
            val json = JSONObject(body)
            // "error" is preferred over "message"; JSON with neither gives null, so the caller
            // falls back to the status.
            json.optString("error").takeIf { it.isNotBlank() }
                ?: json.optString("message").takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            // A body that is not JSON, such as an HTML page, is used as is, cut to 200 characters.
            body.take(200).takeIf { it.isNotBlank() }
        }
    }

    companion object {
        private const val TAG = "StoreApiClient"
    }
}
