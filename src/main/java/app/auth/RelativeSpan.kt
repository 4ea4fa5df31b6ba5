/*
 * Holds a span as a ChronoUnit, a count and a past flag.
 */
package app.auth

private data class RelativeSpan(val scale: java.time.temporal.ChronoUnit, val count: Int, val past: Boolean)
