/*
 * Records named event streams as Sentry breadcrumbs: each Stream stamps its own category on a new
 * breadcrumb and copies every attribute into that breadcrumb's data before adding it.
 */
package telemetry

import io.sentry.Breadcrumb
import io.sentry.Sentry

/** Named event streams recorded as Sentry breadcrumbs. */
object AppTelemetry {
    val sync = Stream("sync")

    class Stream(private val category: String) {
        fun record(event: String, attributes: Map<String, String> = emptyMap()) {
            Sentry.addBreadcrumb(Breadcrumb(event).apply {
                category = this@Stream.category
                attributes.forEach { (k, v) -> setData(k, v) }
            })
        }
    }
}
