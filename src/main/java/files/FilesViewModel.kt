package files

/** The Files tab's view model, under the package name the first commit's merged lambdas import it by. */
typealias FilesViewModel = app.ui.files.FilesViewModel
