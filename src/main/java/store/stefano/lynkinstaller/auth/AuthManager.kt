/*
 * Signs a user in against Supabase Auth, keeps the session usable and binds a car's VIN to the
 * account. signIn and refreshSession both post through tokenRequest, whose success path,
 * saveSession, writes token, expiry, user id, email and first name into SecureTokenStore.
 * ensureValidSession returns the stored token while more than MIN_VALIDITY_S seconds remain and
 * refreshes otherwise. bindVin and ensureFirstNameLoaded first get a token from
 * ensureValidSession, and bindVin ends with a refresh. Network calls block the calling thread, and
 * every instance shares the companion's lock and HTTP client.
 */
package store.stefano.lynkinstaller.auth

import android.content.Context
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import store.stefano.lynkinstaller.R

/**
 * Supabase sign-in, token refresh and VIN binding. The session lives only in [SecureTokenStore],
 * so the many instances (screens, API clients) always agree; refreshes are serialized process-wide
 * because Supabase refresh tokens are single use.
 */
class AuthManager(context: Context) {

    /**
     * Application context, so an instance kept by a background task does not hold on to the screen
     * that created it.
     */
    private val appContext = context.applicationContext
    private val store = SecureTokenStore(appContext)

    /**
     * Only checks that a non-blank access token is stored, not its expiry, so an expired session
     * still counts as signed in until a refresh fails.
     */
    fun isAuthenticated(): Boolean = store.getAccessToken() != null

    fun signIn(email: String, password: String): AuthResult {
        val body = JSONObject().put("email", email).put("password", password)
        // The identity mapper keeps a refused sign-in's own server message, where a refused
        // refresh is replaced by the session-expired text.
        return tokenRequest("password", body) { it }
    }

    fun signOut() {
        store.clear()
    }

    fun ensureValidSession(): AuthResult {
        // Holding the process-wide lock through the refresh makes a second caller wait, then see
        // the new expiry and reuse the token instead of spending the single-use refresh token
        // again.
        synchronized(LOCK) {
            val token = store.getAccessToken() ?: return expired()
            // Example: expiresAt 1000 and now 900 leave 100 s, above the 60 s margin, so the
            // stored token is returned; at now 950 only 50 s remain and a refresh runs. A stored
            // expiry of 0 always refreshes.
            if (store.getExpiresAt() - nowSeconds() > MIN_VALIDITY_S) return AuthResult.Success(token)
            // refreshSession takes the same monitor again; JVM monitors are re-entrant, so this
            // nested call does not deadlock.
            return refreshSession()
        }
    }

    fun refreshSession(): AuthResult {
        synchronized(LOCK) {
            val refresh = store.getRefreshToken() ?: return expired()
            // Any refusal of the refresh token becomes the session-expired error, whatever the
            // server said; the stored session is left in place.
            return tokenRequest("refresh_token", JSONObject().put("refresh_token", refresh)) { expired() }
        }
    }

    /** Fetches the first name once per session; a stored value (even "") means it is known. */
    fun ensureFirstNameLoaded() {
        // A stored null means not loaded yet; "" means loaded and absent, which also stops further
        // fetches.
        if (!isAuthenticated() || store.getFirstName() != null) return
        try {
            val token = (ensureValidSession() as? AuthResult.Success)?.accessToken ?: return
            val request = Request.Builder().url("${SupabaseConfig.url}/auth/v1/user").get()
                .addHeader("apikey", SupabaseConfig.anonKey)
                .addHeader("Authorization", "Bearer $token")
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return
                // A missing body gives "", which JSONObject rejects; the empty catch absorbs that
                // and the name stays unloaded for a later call.
                val user = JSONObject(response.body?.string().orEmpty())
                // Rechecks sign-in so that a sign-out during the request does not get a name
                // written back into its cleared store; a user without first_name is saved as "".
                if (isAuthenticated()) store.saveFirstName(firstNameOf(user).orEmpty())
            }
        } catch (_: Exception) {
        }
    }

    fun displayFirstName(): String? = store.getFirstName()?.takeIf { it.isNotBlank() }

    /** Binds the car to the account, then refreshes so the session carries the new binding. */
    fun bindVin(vin: String): AuthResult {
        // A session failure is returned as is, before the binding request is sent.
        val token = when (val session = ensureValidSession()) {
            is AuthResult.Success -> session.accessToken
            is AuthResult.Error -> return session
        }
        val request = Request.Builder().url("${SupabaseConfig.url}/rest/v1/rpc/bind_vin")
            .post(JSONObject().put("p_vin", vin).toString().toRequestBody(JSON))
            .addHeader("apikey", SupabaseConfig.anonKey)
            .addHeader("Authorization", "Bearer $token")
            .build()
        try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    return AuthResult.Error(errorMessage(response.body?.string().orEmpty(), response.code))
                }
            }
        } catch (e: Exception) {
            return AuthResult.Error(e.message ?: e.javaClass.simpleName)
        }
        // The overall result is the refresh's, so a successful binding followed by a refused
        // refresh still reports the session-expired error.
        return refreshSession()
    }

    fun sessionForTransfer(): AuthSessionPayload? {
        // Without an access token there is nothing to hand over; other missing fields become "",
        // and expiresAt is 0 when unset.
        val access = store.getAccessToken() ?: return null
        return AuthSessionPayload(
            access,
            store.getRefreshToken().orEmpty(),
            store.getExpiresAt(),
            store.getUserId().orEmpty(),
            store.getEmail().orEmpty(),
        )
    }

    /** POSTs to the token endpoint and stores the returned session; [onRefused] maps a refusal. */
    private fun tokenRequest(grant: String, body: JSONObject, onRefused: (AuthResult.Error) -> AuthResult): AuthResult {
        val request = Request.Builder().url("${SupabaseConfig.url}/auth/v1/token?grant_type=$grant")
            .post(body.toString().toRequestBody(JSON))
            .addHeader("apikey", SupabaseConfig.anonKey)
            .build()
        return try {
            client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (response.isSuccessful) {
                    // A body that is not JSON or lacks access_token throws here and becomes an
                    // Error in the catch, leaving the store untouched.
                    AuthResult.Success(saveSession(JSONObject(text)))
                } else {
                    onRefused(AuthResult.Error(errorMessage(text, response.code)))
                }
            }
        } catch (e: Exception) {
            AuthResult.Error(e.message ?: e.javaClass.simpleName)
        }
    }

    private fun saveSession(json: JSONObject): String {
        val access = json.getString("access_token")
        val user = json.optJSONObject("user")
        // A refresh response without a user object keeps the stored id and email.
        val userId = user?.text("id") ?: store.getUserId()
        val expiresIn = json.optLong("expires_in", 3600L)
        // A refresh without user metadata keeps the name already known for the same user.
        val firstName = user?.let { firstNameOf(it) }
            ?: store.getFirstName()?.takeIf { userId == store.getUserId() }
        // Expiry prefers a positive expires_at from the server; otherwise it is now plus
        // expires_in, e.g. now 1000 with expires_in 3600 (also the default) gives 4600.
        store.saveSession(
            access,
            json.text("refresh_token").orEmpty(),
            json.optLong("expires_at", 0L).takeIf { it > 0 } ?: (nowSeconds() + expiresIn),
            userId,
            user?.text("email") ?: store.getEmail(),
            firstName,
        )
        return access
    }

    private fun firstNameOf(user: JSONObject): String? =
        user.optJSONObject("user_metadata")?.text("first_name")

    private fun errorMessage(body: String, code: Int): String {
        val json = try { JSONObject(body) } catch (_: Exception) { null }
        // Keys are tried in this order and the first non-blank one wins; a body that is not JSON,
        // or has none of them, gives e.g. "HTTP 401".
        return listOf("msg", "error_description", "message", "error")
            .firstNotNullOfOrNull { json?.text(it) } ?: "HTTP $code"
    }

    private fun expired() = AuthResult.Error(appContext.getString(R.string.error_session_expired))

    private fun nowSeconds() = System.currentTimeMillis() / 1000

    /** String value, or null when missing, JSON null or blank (Android's optString yields "null"). */
    private fun JSONObject.text(key: String): String? =
        if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }

    private companion object {
        /**
         * Seconds a token must still have left to be reused without a refresh.
         */
        const val MIN_VALIDITY_S = 60L
        /**
         * Lives in the companion, so every AuthManager in the process shares one monitor.
         */
        val LOCK = Any()
        val JSON = "application/json".toMediaType()
        /**
         * One client for all instances; the timeouts bound each blocking call.
         */
        val client: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }
}
