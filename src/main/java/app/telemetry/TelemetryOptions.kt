package app.telemetry

/** The analytics configuration an analytics integration is built with (its `logger` among it): posthog-android 3.27.2's. */
typealias TelemetryOptions = com.posthog.android.PostHogAndroidConfig
