package com.pritabex.app.data.repository

import app.auth.Account
import app.auth.EncryptedSessionStore

// The names RelayParticipantInvoker gives the grant repository's pieces: the repository that holds
// the session store and the key custody, its relay scope, and the task that rotates a participant's
// key set (RecordWriteTask runs ContactClipboardKeyStore.rotateKeys with the same five values).
typealias ClientHolder = ContactGrantRepository
typealias ApprovalKeyState = RelayScope
typealias RelayParticipantAction = RecordWriteTask

/**
 * Runs [action] only while [identity] is the signed-in one ([EncryptedSessionStore.runIfIdentity]);
 * its result is the caller's type (the Java tasks return Object).
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> EncryptedSessionStore.withIdentity(identity: Account, action: () -> Any?): T =
    runIfIdentity(identity) { action() as T }

/** The store whose plain preferences file CaseFunction0 case 10 opens ([ContactClipboardKeyStore.openPreferences]). */
typealias SecurePreferencesRepository = app.trust.ContactClipboardKeyStore
