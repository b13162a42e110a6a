package store.stefano.lynkinstaller.auth

/** Outcome of an auth call: the access token to use, or a message to show. */
sealed class AuthResult {
    data class Success(val accessToken: String) : AuthResult()
    data class Error(val message: String) : AuthResult()
}
