package app.trust

import java.util.concurrent.atomic.AtomicReference

/** Carries the state of one apply of a contact's clip from the journal write to the screen. */
class ClipboardPolicy {
    val lockState = AtomicReference<ContactClipboardLockState?>(null)
}
