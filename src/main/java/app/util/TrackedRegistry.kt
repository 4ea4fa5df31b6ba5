package app.util

import app.trust.ClipboardKeysetStore

/**
 * The first commit's name in FilesViewModel for its actions held back under a key until they are
 * undone or run (a share link's revoke behind its undo snackbar): the committer store.
 */
typealias TrackedRegistry = ClipboardKeysetStore
