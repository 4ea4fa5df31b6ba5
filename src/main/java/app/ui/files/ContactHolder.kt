package app.ui.files

import app.auth.AuthSessionSnapshot

/** The session a send runs under and the request slot it claimed (ConnectionLookup mode 1, FilesViewModel.importFiles). */
class ContactHolder(@JvmField val connection: AuthSessionSnapshot, @JvmField val request: ActionScope) {
    /** The claimed request, as the send's result is published under it. */
    val target: ActionScope get() = request

    /** The claimed request, under the name the file imports publish their outcome by (StageSharedFiles, FileImportCoroutine). */
    val actionScope: ActionScope get() = request
}
