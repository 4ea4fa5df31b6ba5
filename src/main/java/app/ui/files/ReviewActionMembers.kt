package app.ui.files

import app.auth.Account
import app.auth.EncryptedSessionStore
import app.trust.ContactSyncLambda
import com.pritabex.app.data.repository.ApprovalResult
import com.pritabex.app.data.repository.contactKeys
import com.pritabex.app.data.repository.declinePendingConfirmation
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The names the own-file-keys review (ReviewActionCallback2) calls on the Files view model.

/** The session store whose lock the view model's request slots are claimed under. */
internal val FilesViewModel.auth: EncryptedSessionStore get() = tokenStore

/**
 * The own-file-keys approval the tab reviews now (an [ApprovalResult]), or null: the
 * contact-security state that the setup's teardown (FilesActionLambda 7) and the declined-mismatch
 * notice (FilesActionLambda 15) clear.
 */
internal val FilesViewModel.approvalState: FlowCell<Any?> get() = progressFlow

/** The view model's one-line actions under the first commit's name ([FilesActionLambda]'s [kind]). */
internal fun FilesViewModelCallback(viewModel: FilesViewModel, kind: Int): () -> Any? = FilesActionLambda(viewModel, kind)

/**
 * [FilesViewModel.enableContactFiles] in the first commit's default-mask form: [defaults] marks the
 * parameters left to their default (2 displayName, 4 userInitiated, 8 force, 16 retry) and [flag]
 * is the first of the three flags it leaves set.
 */
internal fun FilesViewModel.enableContactFiles(identity: Account, displayName: String?, flag: Boolean, defaults: Int) {
    val given = listOf(4, 8, 16).firstOrNull { defaults and it == 0 }
    enableContactFiles(
        identity,
        if (defaults and 2 != 0) null else displayName,
        userInitiated = given == 4 && flag,
        force = given == 8 && flag,
        retry = given == 16 && flag,
    )
}

/**
 * Claims [tag]'s request slot for [identity] with [onStart] run once it is claimed, in the first
 * commit's default-mask form (4: force left false; otherwise a running request is replaced).
 */
internal fun FilesViewModel.launchAction(identity: Account, tag: String, onStart: () -> Any?, defaults: Int): ActionScope? =
    claimRequestFor(identity, tag, defaults and 4 == 0, onStart)

/**
 * Submits [review] with the code the user compared ([OutboxSubmitLambda]) in [scope]'s slot; a
 * failure is shown through ContactSyncLambda case 13. The slot is released and the setup's busy flag
 * lowered in the end.
 */
internal suspend fun FilesViewModel.commit(scope: ActionScope, review: ApprovalResult, comparedCode: String?) {
    val submitted = Ref.BooleanRef()
    try {
        OutboxSubmitLambda(this, review, comparedCode.orEmpty(), submitted, scope).invoke()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        launchAction(scope) { ContactSyncLambda(submitted, review, this, error).invoke() }
    } finally {
        finishAction(scope, SwipeDeleteBackground(false, this, 1))
    }
}

/**
 * Declines [review], whose security codes did not match: its pending confirmation is forgotten, so
 * it can no longer be confirmed. The slot is released and the busy flag lowered in the end.
 */
internal suspend fun FilesViewModel.runRetry(scope: ActionScope, review: ApprovalResult) {
    try {
        withContext(Dispatchers.IO) { ownFileApproval.contactKeys.declinePendingConfirmation(review.account) }
    } finally {
        finishAction(scope, SwipeDeleteBackground(false, this, 1))
    }
}
