package tasks

import android.net.Uri
import app.auth.ParsedInvite
import app.auth.SessionHolder
import app.join.InviteJoinContinuation
import app.join.JoinViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Joins with an invite link opened from outside the app, on [serverUrl] under [attempt]: the join
 * flow of [JoinViewModel.join] for the parsed [invite].
 */
internal class JoinLinkTask(
    private val viewModel: JoinViewModel,
    private val serverUrl: String,
    private val attempt: SessionHolder,
    private val invite: ParsedInvite,
    private val uri: Uri,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val account = attempt.session
        val token = account.accessToken
        // As in join(): a blank or missing token is never the same issuer.
        val sameIssuer = !token.isNullOrBlank() && account.serverUrl == serverUrl.trimEnd('/')
        InviteJoinContinuation(viewModel, serverUrl, account, sameIssuer, attempt, viewModel.uiState.value, invite, null)(scope)
    }
}
