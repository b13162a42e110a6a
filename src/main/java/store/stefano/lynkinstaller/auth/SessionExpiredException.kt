package store.stefano.lynkinstaller.auth

/** Thrown by the API clients when no valid session is left; the screens sign out on it. */
class SessionExpiredException(message: String) : Exception(message)
