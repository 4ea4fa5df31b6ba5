/*
 * Sends this device's Firebase messaging token to the backend for the signed-in user.
 * syncPushToken reads the session, awaits fetchFcmToken, then either registers the token or
 * reports the unavailable state to Sentry. fetchFcmToken turns every failure, thrown or reported
 * by the task, into a state built from the error's class name.
 */
package app.transfer

import app.auth.AuthSessionSnapshot
import app.auth.EncryptedSessionStore
import app.data.support.ClipboardSupport
import com.google.firebase.messaging.FirebaseMessaging
import com.pritabex.app.data.api.ErrorReportAction
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.model.PushTokenRequest
import io.sentry.Sentry
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class PushTokenRegistrar(
    private val api: PritaBexApi,
    private val tokenStore: EncryptedSessionStore,
) {
    /**
     * Flipped by compareAndSet on the first report, so each instance reports an unavailable token
     * at most once, even when calls run concurrently.
     */
    private val errorReported = AtomicBoolean(false)

    suspend fun syncPushToken() {
        val authSession = tokenStore.currentAuthSession()
        when (val availabilityState = fetchFcmToken()) {
            is Available -> registerToken(availabilityState.token, authSession)
            is UnavailableState -> if (errorReported.compareAndSet(false, true)) {
                Sentry.withScope(ErrorReportAction(availabilityState.cause))
            }
        }
    }

    suspend fun registerToken(
        token: String?,
        authSession: AuthSessionSnapshot?,
    ) {
        // A null snapshot falls back to the store's current session.
        val session = authSession ?: tokenStore.currentAuthSession()
        val refreshToken = session.refreshToken.orEmpty().trim()
        val userId = session.userId
        // Returns quietly when the trimmed refresh token or the user id is blank; a refresh token
        // of only spaces counts as blank.
        if (refreshToken.isBlank() || userId.isNullOrBlank()) return
        try {
            tokenStore.requireCurrentAuthSession(session)
            api.registerPushToken(
                refreshToken = refreshToken,
                body = PushTokenRequest(token = token.orEmpty()),
                authSession = session,
            )
        } catch (error: Exception) {
            // Cancellation is rethrown so the coroutine still stops; any other failure, including
            // the session check, is dropped.
            if (error is CancellationException) throw error
        }
    }

    suspend fun fetchFcmToken(): AvailabilityState = try {
        suspendCancellableCoroutine { continuation ->
            FirebaseMessaging.getInstance().token
                .addOnCompleteListener { task ->
                    if (continuation.isActive) {
                        val error = task.exception
                        if (error == null) {
                            continuation.resume(Available(task.result))
                        } else {
                            // Only the exception's simple class name is passed on, not the
                            // exception itself.
                            val unavailable = ClipboardSupport.fcmTokenSource(
                                exception = null,
                                failureType = error.javaClass.simpleName,
                            )
                            continuation.resume(unavailable)
                        }
                    }
                }
        }
    } catch (error: Exception) {
        if (error is CancellationException) throw error
        ClipboardSupport.fcmTokenSource(
            exception = null,
            failureType = error.javaClass.simpleName,
        )
    }
}
