package app.replay

/** The session-replay control that `app.analytics.ViewUpdateTask`'s second constructor is handed: posthog 5.2.0's. */
typealias ReplayController = com.posthog.internal.replay.PostHogSessionReplayHandler
