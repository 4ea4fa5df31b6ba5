package app.clipboard.crypto

import com.posthog.PostHogInterface

/** Captures [event] with [attrs] as its properties, leaving the other capture arguments at their defaults. */
fun PostHogInterface.logWithDefaults(event: String, attrs: Map<String, Any>? = null) {
    capture(event, properties = attrs)
}
