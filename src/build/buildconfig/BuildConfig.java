package store.stefano.lynkinstaller;

/** Service addresses, from the Maven properties store.api.url, supabase.url and supabase.anon.key. */
public final class BuildConfig {
  public static final String STORE_API_URL = "${store.api.url}";
  public static final String SUPABASE_URL = "${supabase.url}";
  public static final String SUPABASE_ANON_KEY = "${supabase.anon.key}";

  private BuildConfig() {}
}
