package store.stefano.lynkinstaller.auth

/** The session handed to the store app on the car; expiresAt is in epoch seconds. */
data class AuthSessionPayload(
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: Long,
    val userId: String,
    val email: String,
)
