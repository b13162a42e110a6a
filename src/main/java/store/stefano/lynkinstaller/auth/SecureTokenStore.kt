package store.stefano.lynkinstaller.auth

import android.content.Context

/**
 * The signed-in session in the app's private SharedPreferences. Every AuthManager and API client
 * reads through here, so all instances see the same state. A first name of "" means it was
 * loaded and the account has none.
 */
class SecureTokenStore(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun getAccessToken(): String? = prefs.getString(ACCESS, null)?.takeIf { it.isNotBlank() }
    fun getRefreshToken(): String? = prefs.getString(REFRESH, null)?.takeIf { it.isNotBlank() }
    fun getExpiresAt(): Long = prefs.getLong(EXPIRES_AT, 0L)
    fun getUserId(): String? = prefs.getString(USER_ID, null)
    fun getEmail(): String? = prefs.getString(EMAIL, null)
    fun getFirstName(): String? = prefs.getString(FIRST_NAME, null)

    fun saveSession(
        accessToken: String,
        refreshToken: String,
        expiresAt: Long,
        userId: String?,
        email: String?,
        firstName: String?,
    ) {
        prefs.edit()
            .putString(ACCESS, accessToken)
            .putString(REFRESH, refreshToken)
            .putLong(EXPIRES_AT, expiresAt)
            .putString(USER_ID, userId)
            .putString(EMAIL, email)
            .putString(FIRST_NAME, firstName)
            .apply()
    }

    fun saveFirstName(name: String) {
        prefs.edit().putString(FIRST_NAME, name).apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }

    private companion object {
        const val PREFS = "auth_session"
        const val ACCESS = "access_token"
        const val REFRESH = "refresh_token"
        const val EXPIRES_AT = "expires_at"
        const val USER_ID = "user_id"
        const val EMAIL = "email"
        const val FIRST_NAME = "first_name"
    }
}
