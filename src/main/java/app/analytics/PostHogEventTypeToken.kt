package app.analytics

import com.google.gson.reflect.TypeToken
import com.posthog.PostHogEvent

// Gson type token for PostHogEvent.
class PostHogEventTypeToken : TypeToken<PostHogEvent>()
