package clipboard

/** The clipboard screen's view model, under the package name the first commit's merged lambdas import it by. */
typealias ClipboardViewModel = app.clipboard.ClipboardViewModel

/** A notification for the clipboard: the history is loaded again. */
fun ClipboardViewModel.refresh() = refreshClipboardHistory()
