package app.ui.remote

/** The remote-files view model under the package name that LazyItemRenderer imports. */
typealias RemoteFilesViewModel = app.ui.remotefiles.RemoteFilesViewModel
