package common

import widget.ClipCopyBreadcrumb
import widget.CopyFailureKind
import widget.EmptyClipException
import widget.FingerprintFailure
import widget.UnfocusedWindowException

/** The two expected outcomes leave a breadcrumb; anything else is reported by its fingerprint. */
fun Exception.toWidgetFailure(): CopyFailureKind = when (this) {
    is EmptyClipException, is UnfocusedWindowException -> ClipCopyBreadcrumb(javaClass.simpleName)
    else -> FingerprintFailure("widget_copy_failed")
}
