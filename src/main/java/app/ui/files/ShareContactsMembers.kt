package app.ui.files

import android.content.Context
import android.net.Uri
import app.auth.Account
import app.auth.EncryptedSessionStore

/** Whether [account] is still the signed-in identity, as ShareContactsLambda checks before each step. */
internal fun EncryptedSessionStore.isAccountCurrent(account: Account): Boolean = isIdentityCurrent(account)

/** The picked document's display name (a file Uri's is its last path segment), the name its import gives the file. */
internal fun FilesViewModel.displayNameOf(context: Context, uri: Uri): String? = queryDisplayName(context, uri) ?: uri.lastPathSegment

/** Runs [action] while [request] is still this view model's current one (the companion's launchAction). */
internal fun FilesViewModel.launchAction(request: ActionScope, action: () -> Any?) =
    FilesViewModel.launchAction(this, request) { action() }
