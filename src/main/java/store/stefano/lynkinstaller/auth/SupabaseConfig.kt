package store.stefano.lynkinstaller.auth

import store.stefano.lynkinstaller.BuildConfig

/** Supabase project address and public anon key, fixed at build time. */
object SupabaseConfig {
    val url: String get() = BuildConfig.SUPABASE_URL.trimEnd('/')
    val anonKey: String get() = BuildConfig.SUPABASE_ANON_KEY
}
