package com.pritabex.app.data.repository

import app.auth.Account
import app.auth.AuthSessionSnapshot
import app.auth.ClipMismatchException
import com.pritabex.app.coroutines.CoroutineScopeHolder
import com.pritabex.app.service.NotificationCopyActivity
import app.trust.CaseFunction0
import app.ui.remotefiles.DeviceList
import app.ui.remotefiles.ErrorState
import app.ui.remotefiles.RemoteFilesViewModel
import java.util.concurrent.CancellationException

/**
 * Deletes a remote clipboard event for [session], but only while it is the expected and the
 * current account. Any failure other than cancellation yields `false`.
 */
internal suspend fun ClipboardRepository.deleteClipboardEvent(
    session: Account,
    eventId: Long,
    expectedSession: Account?,
): Boolean {
    // A mismatched expected account returns false before any network request is made.
    if (expectedSession != null && session != expectedSession) return false
    return try {
        if (!tokenStore.isIdentityCurrent(session)) return false
        val response = api.deleteClipboardEvent(eventId, session)
        // Checked again after the request because the current account can change while it is
        // suspended; the response is then ignored.
        if (!tokenStore.isIdentityCurrent(session)) return false
        response.isSuccessful
    } catch (cancelled: CancellationException) {
        // Rethrown so that coroutine cancellation still propagates instead of being reported as
        // false.
        throw cancelled
    } catch (e: Exception) {
        false
    }
}

/**
 * Copies the clipboard event [eventId] for [session]; the activity is closed in every case.
 */
internal suspend fun NotificationCopyActivity.copyEventAndFinish(
    scope: CoroutineScopeHolder,
    session: Account,
    eventId: Long,
) {
    try {
        tokenStore.activate(session)
        // A null result from the authenticated block is treated the same as a mismatch.
        tokenStore.withCurrentSession { copyEvent(session, eventId, scope) } ?: throw ClipMismatchException()
    } catch (mismatch: ClipMismatchException) {
        // Ignored; the activity is closed below.
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (e: Exception) {
        try {
            // The failure handler can itself raise a mismatch, which is ignored like the one
            // above.
            tokenStore.handleFailure(session, CaseFunction0(this, 13))
        } catch (mismatch: ClipMismatchException) {
            // Ignored; the activity is closed below.
        }
    } finally {
        // Runs on every path, including cancellation.
        finish()
    }
}

/** Retries the remote files tab after an error ([RemoteFilesViewModel.retry]). */
internal suspend fun RemoteFilesViewModel.retryAfterError(
    session: AuthSessionSnapshot,
    state: ErrorState,
    generation: Long,
) {
    retryAfterError(session, state)
}
