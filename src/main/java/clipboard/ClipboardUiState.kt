package clipboard

/** The clipboard screen's state, under the package name the first commit's merged lambdas import it by. */
typealias ClipboardUiState = app.clipboard.ClipboardUiState
