package app.ui.files

import app.auth.AuthSessionSnapshot

/** A file id bound to the session it was checked against. */
class BoundFileIdentity(val fileId: String, val account: AuthSessionSnapshot)
