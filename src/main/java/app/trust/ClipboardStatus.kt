package app.trust

/** State of a trusted contact key set. */
enum class ClipboardStatus { Current, Changed, Unavailable, RekeyRequired, Missing }
