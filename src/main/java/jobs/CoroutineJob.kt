package jobs

/** The coroutine Job that `io.sentry.metrics.c_2`'s remaining case cancels. */
typealias CoroutineJob = kotlinx.coroutines.Job
