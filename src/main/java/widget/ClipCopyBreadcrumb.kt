/*
 * A copy failure kind that CopyClipAction logs only as a Sentry breadcrumb.
 */
package widget

data class ClipCopyBreadcrumb(
    val message: String,
) : CopyFailureKind {
    override fun toString(): String = "Breadcrumb(message=$message)"
}
