package app.join

import app.auth.AuthSessionSnapshot
import app.auth.EncryptedSessionStore
import app.auth.SessionHolder
import com.pritabex.app.data.api.IssuerBoundApiFactory
import android.content.Context

/** The onboarding operations the join runs under, checked against the session store. */
internal val JoinViewModel.operations: EncryptedSessionStore get() = tokenStore

internal val JoinViewModel.apiFactory: IssuerBoundApiFactory get() = issuerBoundApiFactory

internal val JoinViewModel.context: Context get() = appContext

fun EncryptedSessionStore.isActive(operation: SessionHolder): Boolean = isOperationCurrent(operation)

/** Runs [action] while [operation] is still the current one, else throws a CancellationException. */
fun <T> EncryptedSessionStore.complete(operation: SessionHolder, action: () -> T): T = runIfOperation(operation, action)

/** The server a session was issued by. */
val AuthSessionSnapshot.issuer: String? get() = serverUrl

/** This state with [statusMessage] shown as its error, no longer loading. */
fun JoinUiState.copy(statusMessage: String?): JoinUiState = copy(isLoading = false, error = statusMessage)
