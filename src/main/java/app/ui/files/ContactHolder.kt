package app.ui.files

import app.auth.AuthSessionSnapshot

/** The session a contact send runs under and the request slot it claimed (ConnectionLookup mode 1). */
class ContactHolder(@JvmField val connection: AuthSessionSnapshot, @JvmField val request: ActionScope) {
    /** The claimed request, as the send's result is published under it. */
    val target: ActionScope get() = request
}
