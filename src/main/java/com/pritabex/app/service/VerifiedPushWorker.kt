/*
 * Performs the deferred half of a verified push. It rebuilds the expected session from the input
 * that PritaBexMessagingService wrote, confirms it against EncryptedSessionStore, resolves the
 * event, and posts a notification for that session. Bad input or no matching session ends in
 * failure, a null resolution ends in success, and other errors are retried a limited number of
 * times.
 */
package com.pritabex.app.service

import android.content.Context
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.auth.AuthSessionSnapshot
import app.auth.EncryptedSessionStore
import app.auth.currentSessionFor
import app.auth.toSessionKey
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import io.sentry.Sentry
import java.io.InterruptedIOException
import java.net.SocketException
import java.net.UnknownHostException
import kotlin.coroutines.cancellation.CancellationException
import app.transfer.IncomingTransferResolver
import app.transfer.TransferNotifier

@HiltWorker
class VerifiedPushWorker @AssistedInject constructor(
  @Assisted appContext: Context,
  @Assisted workerParams: WorkerParameters,
  private val tokenStore: EncryptedSessionStore,
  private val resolver: IncomingTransferResolver,
  private val notificationCenter: TransferNotifier
) : CoroutineWorker(appContext, workerParams) {
  override suspend fun doWork(): Result {
    val relay = inputData.getString("verified_push_relay")?.takeUnless { it.isBlank() }
    val account = inputData.getString("verified_push_account")?.takeUnless { it.isBlank() }
    val device = inputData.getString("verified_push_device")?.takeUnless { it.isBlank() }
    // The default of -1 marks a missing epoch, and any negative value is treated as missing.
    val epoch = inputData.getLong("verified_push_epoch", -1L).takeUnless { it < 0L }
    val expectedSession = if (relay != null && account != null && device != null && epoch != null) {
      // The folder may be null, and the two nulls are passed as shown.
      AuthSessionSnapshot(relay, account, device, inputData.getString("verified_push_folder"), null, null, epoch)
    } else {
      null
    }
    if (expectedSession == null) return Result.failure()
    // Failure, not retry, because a session that no longer matches will not match on a later
    // attempt.
    val session = tokenStore.currentSessionFor(expectedSession) ?: return Result.failure()

    val type = inputData.getString("verified_push_type").orEmpty()
    val event = inputData.getString("verified_push_event").orEmpty()
    if (type !in setOf("incoming_clip", "incoming_file") || event.isBlank()) {
      return Result.failure()
    }
    return try {
      // Only the type and id are passed, and a null spec ends the work successfully with nothing
      // shown.
      val spec = resolver.resolveIncoming(
        session,
        mapOf("event_type" to type, "event_id" to event)
      ) ?: return Result.success()
      // The session is checked again after resolving and before showing, and anything it throws is
      // handled by the catch below.
      tokenStore.requireCurrentAuthSession(session)
      notificationCenter.showOwnerNotification(session.toSessionKey(), spec)
      Result.success()
    } catch (cancel: CancellationException) {
      // Rethrown so that a stop from WorkManager is not turned into a retry or failure.
      throw cancel
    } catch (error: Exception) {
      // Network failures are not reported
      if (error !is UnknownHostException && error !is SocketException && error !is InterruptedIOException) {
        // If reporting itself fails, that error is ignored unless it is a cancellation.
        runCatching { Sentry.captureException(error) }.exceptionOrNull()?.let {
          if (it is CancellationException) throw it
        }
      }
      // runAttemptCount starts at 0, so attempts 0 and 1 retry and attempt 2 fails, for three runs
      // at most.
      if (runAttemptCount < 2) Result.retry() else Result.failure()
    }
  }
}
