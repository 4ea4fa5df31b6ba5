/*
 * Immutable name and path pair, compared by both fields as a data class.
 */
package app.ui.remotefiles

data class Crumb(val name: String, val path: String)
