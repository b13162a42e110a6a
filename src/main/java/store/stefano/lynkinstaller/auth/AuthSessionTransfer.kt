package store.stefano.lynkinstaller.auth

import org.json.JSONObject

/**
 * Format and location of the bootstrap file that the store app reads on the car to take over the
 * phone's session without a second login.
 */
object AuthSessionTransfer {
    fun toJson(payload: AuthSessionPayload): String = JSONObject()
        .put("access_token", payload.accessToken)
        .put("refresh_token", payload.refreshToken)
        .put("expires_at", payload.expiresAt)
        .put("user_id", payload.userId)
        .put("email", payload.email)
        .toString()

    fun remoteBootstrapDir(userId: Int): String =
        "/storage/emulated/$userId/Android/data/store.stefano.appstore/files"

    fun remoteBootstrapPath(userId: Int): String = "${remoteBootstrapDir(userId)}/auth_session.json"
}
