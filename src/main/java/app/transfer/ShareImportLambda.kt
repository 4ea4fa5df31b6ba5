/*
 * Packs one of four suspend bodies into a single function object. Each constructor stores a kind
 * code and spreads its arguments over five untyped slots, and invoke casts those slots back by
 * position before it runs the matching body. Kind 0 imports shared inputs through the activity.
 * Kind 1 runs a delivery block inside the token store's current session. Kind 2 resolves an
 * invite's kind for the join screen, and kind 3 follows a flow of progress events for a
 * navigator's back stack. The slot order differs from one constructor to the next, so a
 * constructor and its branch in invoke must change together.
 */
package app.transfer

import android.net.Uri
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.auth.AuthSessionSnapshot
import app.auth.ParsedInvite
import app.auth.SessionHolder
import app.join.JoinViewModel
import com.pritabex.app.data.db.CachedDevice
import com.pritabex.app.data.model.ResolveInviteRequest
import com.pritabex.app.data.repository.ByteStreamSupplier
import com.pritabex.app.data.repository.ClipboardItemType
import com.pritabex.app.data.repository.SecureShareImportMetadata
import com.pritabex.app.service.ShareReceiverActivity
import androidx.navigation.NavBackStackEntry
import androidx.navigation.compose.ComposeNavigator
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import java.nio.charset.StandardCharsets

/**
 * Suspend block shared by several screens; [kind] selects which body runs and
 * how the captured arguments are read.
 */
class ShareImportLambda private constructor(
    val kind: Int,
    val arg1: Any?,
    val arg2: Any?,
    val arg3: Any?,
    val arg4: Any?,
    val arg5: Any?,
) : suspend (Any?) -> Any? {

    /**
     * Kind 0 puts the activity in arg1, the inputs in arg2 and the target ids in arg4, and leaves
     * arg3 and arg5 null.
     */
    constructor(
        inputs: List<ShareInput>,
        activity: ShareReceiverActivity,
        targetImportIds: List<String>,
    ) : this(0, activity, inputs, null, targetImportIds, null)

    /**
     * Kind 1 puts the activity, session, items, device and retry state in arg1 through arg5 in
     * that order, which is not the parameter order.
     */
    constructor(
        device: CachedDevice,
        activity: ShareReceiverActivity,
        retryState: ClipboardRetryState,
        items: List<SecureShareImportMetadata>,
        session: AuthSessionSnapshot,
    ) : this(1, activity, session, items, device, retryState)

    /**
     * Kind 2 puts the uri, link, view model, session holder and parsed invite in arg1 through
     * arg5.
     */
    internal constructor(
        joinViewModel: JoinViewModel,
        inviteLink: String,
        sessionHolder: SessionHolder,
        parsed: ParsedInvite,
        uri: Uri,
    ) : this(2, uri, inviteLink, joinViewModel, sessionHolder, parsed)

    /**
     * Kind 3 puts the auto-clean flag in arg1, the selection in arg2, the navigator in arg3 and
     * the progress in arg4, and leaves arg5 null. Only this kind reads the receiver, which must be
     * a Flow.
     */
    constructor(
        host: ComposeNavigator,
        selected: State<List<NavBackStackEntry>>,
        cleanupProgress: MutableFloatState,
        autoCleanScheduledByRestore: MutableState<Boolean>,
    ) : this(3, autoCleanScheduledByRestore, selected, host, cleanupProgress, null)

    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(receiver: Any?): Any? {
        // Only the private constructor sets kind, and the public ones pass 0 to 3, so the else
        // branch handles kind 3.
        return when (kind) {
            0 -> {
                val activity = arg1 as ShareReceiverActivity
                activity.importSharedInputs(
                    arg2 as List<ShareInput>,
                    arg4 as List<String>,
                )
            }
            1 -> {
                val activity = arg1 as ShareReceiverActivity
                activity.tokenStore.withCurrentSession(
                    ShareDeliveryLambda(
                        arg4 as CachedDevice,
                        activity,
                        arg5 as ClipboardRetryState,
                        arg3 as List<SecureShareImportMetadata>,
                        arg2 as AuthSessionSnapshot,
                    ),
                )
                // The branch returns Unit rather than whatever withCurrentSession returns.
                Unit
            }
            2 -> {
                val joinViewModel = arg3 as JoinViewModel
                joinViewModel.resolveInvite(
                    arg5 as ParsedInvite,
                    arg2 as String,
                    arg4 as SessionHolder,
                    arg1 as Uri,
                )
            }
            else -> {
                (arg3 as ComposeNavigator).observeSelection(
                    receiver as Flow<Any?>,
                    arg2 as State<List<NavBackStackEntry>>,
                    arg1 as MutableState<Boolean>,
                    arg4 as MutableFloatState,
                )
            }
        }
    }

    /**
     * Looks up the invite's kind without authenticating. It writes the kind into the UI state only
     * if the operation is still current in the token store, the response succeeded, inviteKindOf
     * maps its scope to a kind, and the screen still shows the same link. For example, if the user
     * enters another link while the request runs, uri.toString() no longer matches, and both the
     * kind and the loading flag are left alone.
     */
    private suspend fun JoinViewModel.resolveInvite(
        parsed: ParsedInvite,
        inviteLink: String,
        sessionHolder: SessionHolder,
        uri: Uri,
    ) {
        try {
            val api =
                issuerBoundApiFactory.create(
                    inviteLink,
                    sessionHolder.session,
                    authenticate = false,
                    operation = sessionHolder,
                )
            val response = api.resolveInvite(ResolveInviteRequest(parsed.inviteId, parsed.secret))
            val kind = inviteKindOf(response.body()?.scope)
            if (
                tokenStore.isOperationCurrent(sessionHolder) &&
                response.isSuccessful &&
                kind != null &&
                _uiState.value.inviteLink == uri.toString()
            ) {
                _uiState.value = _uiState.value.copy(inviteKind = kind)
            }
        } catch (e: Exception) {
            // Resolving the invite kind is best-effort; failures are ignored.
        } finally {
            // Runs after success, failure or cancellation, but clears the loading flag only under
            // the same currency and link checks, so a stale request cannot end the loading state
            // of a newer one.
            if (tokenStore.isOperationCurrent(sessionHolder) &&
                _uiState.value.inviteLink == uri.toString()
            ) {
                _uiState.value = _uiState.value.copy(isResolvingInviteKind = false)
            }
        }
    }

    /**
     * Drives a back gesture over the selected entries. With at least two entries it resets
     * progress and prepares the top two for a transition. It then passes every progress event to
     * SelectionProgressCollector, and when the flow completes it calls popBackStack on the entry
     * that was on top.
     */
    private suspend fun ComposeNavigator.observeSelection(
        progressEvents: Flow<Any?>,
        selected: State<List<NavBackStackEntry>>,
        autoCleanScheduledByRestore: MutableState<Boolean>,
        cleanupProgress: MutableFloatState,
    ) {
        var current: NavBackStackEntry? = null
        // With one entry or none there is nothing to go back to, so current stays null and no
        // preparation runs.
        if (selected.value.size > 1) {
            cleanupProgress.floatValue = 0f
            // Keeps the top entry so that the pop after the flow ends targets the entry that was
            // shown when the gesture began.
            current = selected.value.lastOrNull()!!
            prepareForTransition(current)
            prepareForTransition(selected.value[selected.value.size - 2])
        }
        try {
            progressEvents.collect(
                SelectionProgressCollector(selected, autoCleanScheduledByRestore, cleanupProgress),
            )
            // The size is checked again after the flow completes, and the flag is cleared before
            // the pop.
            if (selected.value.size > 1) {
                autoCleanScheduledByRestore.value = false
                popBackStack(current!!, false)
            }
        } catch (e: CancellationException) {
            // A cancelled gesture only clears the flag and keeps the current item.
            if (selected.value.size > 1) {
                autoCleanScheduledByRestore.value = false
            }
        }
    }
}
