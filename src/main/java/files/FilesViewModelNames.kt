package files

/** A notification for the files: the lists are loaded again, not as a manual refresh when [isManual] is false. */
fun FilesViewModel.reload(isManual: Boolean) = refresh(isManual)
