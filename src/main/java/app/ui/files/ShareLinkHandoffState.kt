package app.ui.files

/** How handing a created share link to the user ended; the two failures are reported. */
enum class ShareLinkHandoffState {
    Shared,
    Copied,
    ShareSheetLaunchFailed,
    CopyFailed,
}
