/*
 * Creates one share link for a Uri and feeds the outcome back to FilesViewModel. invoke resolves
 * the recipient, calls the repository, and hands each result to FilesViewModel.launchAction under
 * the same loading scope. A failure ends the run, while a success is followed by a listShareLinks
 * call with 50.
 */
package app.ui.files

import android.content.Context
import android.net.Uri
import app.auth.Account
import kotlinx.coroutines.CoroutineScope

private class ShareLinkCreateLambda(
    private val owner: FilesViewModel,
    private val session: Account,
    private val uri: Uri,
    private val ttl: Int,
    private val maxDownloads: Int?,
    private val scope: CoroutineScope,
    private val context: Context,
    private val loading: ActionScope,
) {
    suspend operator fun invoke() {
        // runIfIdentity runs recipientForUpload with a request context tied to this session, and
        // whatever it yields is passed on as the recipient.
        val recipient =
            owner.tokenStore.runIfIdentity(session) { requestContext ->
                owner.recipientForUpload(scope, context, uri, requestContext)
            }

        val created = owner.shareLinkRepository.createShareLink(
            uri = uri,
            recipient = recipient,
            session = session,
            ttlSeconds = ttl,
            maxDownloads = maxDownloads,
            onProgress = {},
        ).getOrElse { error ->
            FilesViewModel.launchAction(owner, loading) { owner.shareLinkFailure(error) }
            // Returning here skips both the created report and the list reload.
            return
        }
        FilesViewModel.launchAction(owner, loading) { owner.shareLinkCreated(created, session) }
        // The list is requested only after the created result has been handed to launchAction.
        val links = owner.shareLinkRepository.listShareLinks(50, session)
        FilesViewModel.launchAction(owner, loading) { owner.shareLinksLoaded(links) }
    }
}

/** Creates a share link for [uri] as [ShareLinkCreateLambda] does, under [loading]'s request. */
internal suspend fun createShareLink(
    owner: FilesViewModel,
    session: Account,
    uri: Uri,
    ttl: Int,
    maxDownloads: Int?,
    scope: CoroutineScope,
    context: Context,
    loading: ActionScope,
) = ShareLinkCreateLambda(owner, session, uri, ttl, maxDownloads, scope, context, loading)()
