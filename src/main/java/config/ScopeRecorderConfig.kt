package config

/** What the session store's revoked-key-scope recorder is built with: where it keeps its record. */
class ScopeRecorderConfig {
    lateinit var deviceInfo: Lazy<android.content.SharedPreferences>
}
