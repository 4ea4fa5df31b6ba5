package app.analytics.api

import com.posthog.PostHog
import com.posthog.PostHogInterface

/** The app's product analytics: PostHog, which PritaBexApp opts in or out by the settings switch. */
object Analytics {
    val tracker: PostHogInterface get() = PostHog
}
