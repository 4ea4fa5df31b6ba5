package app.ui.files

import android.content.Context
import android.database.Cursor
import android.net.Uri
import app.auth.Account
import app.auth.EncryptedSessionStore
import com.pritabex.app.util.OwnedIncomingFileProvider
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.StateFlow

/** The account a share-link picker episode was started for. */
internal val ShareLinkPickerEpisode.account: Account get() = owner

/** The session state whose epoch is the sync generation a picker episode records. */
internal val FilesViewModel.syncState: EncryptedSessionStore get() = tokenStore

/** A Files tab selection, by the name [SourceUriCheck] gives it. */
internal typealias ContactClipboardFailure = FilesSelection

/** The signed-in account, null when none ([EncryptedSessionStore.currentIdentity]). */
internal fun EncryptedSessionStore.current(): Account? = currentIdentity()

/** The session state whose epoch is the generation a Files selection records ([syncState]). */
internal val FilesViewModel.selection: EncryptedSessionStore get() = tokenStore

/** The session epoch: a selection made under an older one is stale. */
internal val EncryptedSessionStore.selectedId: StateFlow<Long> get() = epoch

/** Claims the view model's request [tag] for [identity]; null when another holds it ([FilesViewModel.getOrCreateRequest]). */
internal fun FilesViewModel.claimAction(identity: Account, tag: String, onAbort: (() -> Any?)?): ActionScope? =
    getOrCreateRequest(identity, tag, onAbort)

/**
 * Uploads [uri] as a share link valid for [ttlHours] hours and at most [maxDownloads] downloads under
 * the claimed [request], then frees the request ([FilesViewModel.createShareLink]'s run).
 */
internal suspend fun FilesViewModel.publishShareLink(request: ActionScope, account: Account, uri: Uri, ttlHours: Int, maxDownloads: Int?, context: Context) {
    try {
        coroutineScope { createShareLink(this@publishShareLink, account, uri, ttlHours, maxDownloads, this, context, request) }
    } finally {
        releaseRequest(request) { FilesActionLambda(this@publishShareLink, 20).invoke() }
    }
}

/** The provider's own query for [uri], answered only for a received file of its root ([OwnedIncomingFileProvider.resolveIncoming]). */
internal fun OwnedIncomingFileProvider.queryOwnedFile(
    uri: Uri,
    projection: Array<String>?,
    selection: String?,
    selectionArgs: Array<String>?,
    sortOrder: String?,
): Cursor? = OwnedIncomingFileProvider.resolveIncoming(this, uri)?.let { query(uri, projection, selection, selectionArgs, sortOrder) }
