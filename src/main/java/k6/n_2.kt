package k6

/**
 * The event logger that the first commit's `logWithDefaults` (app/clipboard/crypto/AppUtilsKt.kt) calls
 * under its minified name: [a] logs an event type with an optional title, tags, data and a fifth value.
 * The tree shows no other use, and no library on the class path matches it, so nothing implements it.
 */
interface n_2 {
    fun a(eventType: String, title: String?, tags: Map<String, Any>?, data: Map<String, Any>?, extra: Any?)
}
