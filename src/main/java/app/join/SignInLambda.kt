/*
 * Packs the arguments of several sign-in steps into four untyped slots plus a kind, then runs the
 * matching step when invoked as a suspend block; the scope argument is not used. Each constructor
 * decides which slot holds what, and invokeSuspend casts the slots back, so a slot filled with the
 * wrong type fails at the cast. Kind 0 unwraps an approved account-link key. Kinds 1 and 2 run a
 * callback only when their State flag is true. Kind 3 navigates to a notification route.
 */
package app.join

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.ViewModel
import app.auth.ClipMismatchException
import app.auth.PendingRequest
import app.clipboard.crypto.decryptInviteEnvelope
import app.injection.navigateToRoute
import app.settings.SettingsViewModel
import app.ui.files.MultiActionRunner
import app.transfer.MobileNotificationRoute
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import androidx.navigation.NavHostController

class SignInLambda private constructor(
    private val kind: Int,
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val fourth: Any?,
) : suspend (CoroutineScope) -> Any? {

    /**
     * Slots follow parameter order, but their meaning depends on kind: kind 1 reads its gate flag
     * from fourth and sets second, while kind 2 gates on second and takes a Context from third.
     */
    constructor(
        viewModel: ViewModel,
        state: State<Boolean>,
        third: Any?,
        fourth: Any?,
        kind: Int,
    ) : this(kind, viewModel, state, third, fourth)

    /**
     * Fixed to kind 3, which reaches the else branch; the plain route string goes to first so it
     * can serve as the fallback when the route object gives nothing.
     */
    constructor(
        route: MobileNotificationRoute?,
        notificationRoute: String?,
        navController: NavHostController,
        onNavigated: () -> Unit,
    ) : this(3, notificationRoute, route, navController, onNavigated)

    /**
     * Kind 0 puts the link in fourth, so the first three slots keep the envelope inputs.
     */
    constructor(
        senderPublicKeyHex: String?,
        link: PendingRequest,
        wrappedKey: String?,
        associatedData: String?,
    ) : this(0, senderPublicKeyHex, wrappedKey, associatedData, link)

    override suspend fun invoke(scope: CoroutineScope): Any? = invokeSuspend()

    suspend fun invokeSuspend(): Any? {
        when (kind) {
            0 -> {
                val pending = fourth as PendingRequest
                val senderPublicKeyHex = first as String?
                if (senderPublicKeyHex.isNullOrBlank() || pending.wrapSecret.isNullOrBlank()) return null
                return try {
                    // The decrypted bytes come back as standard Base64; a missing wrapped key or
                    // associated data is passed on as an empty string.
                    Base64.getEncoder().encodeToString(
                        decryptInviteEnvelope(
                            senderPublicKeyHex,
                            second as String? ?: "",
                            pending.wrapSecret,
                            third as String? ?: "",
                        ),
                    )
                } catch (e: Exception) {
                    // Any failure of the unwrap is logged and reported as null instead of thrown.
                    Log.e("", "[join] Approved account link key unwrap failed: ${e.message}")
                    null
                }
            }
            1 -> {
                if ((fourth as State<Boolean>).value) {
                    val joiner = first as SignInViewModel
                    // Both checks run under the store's lock so they see one consistent state: the
                    // flag is set and the callback runs only with no session and a scope size of
                    // at most one.
                    if (with(joiner.tokenStore) { runLocked { !hasSession && scopeSize() <= 1 } }) {
                        (second as MutableState<Boolean>).value = true
                        (third as () -> Unit).invoke()
                    }
                }
                return Unit
            }
            2 -> {
                if ((second as State<Boolean>).value) {
                    val s = first as SettingsViewModel
                    val ctx = third as Context
                    val done = fourth as () -> Unit
                    val action = MultiActionRunner(6, ctx, done)
                    val session = s.currentSession
                    if (session != null) {
                        try {
                            // The runner only proceeds through runIfCurrentAuthSession; a
                            // ClipMismatchException from it is swallowed, so the block still
                            // returns Unit.
                            s.tokenStore.runIfCurrentAuthSession(session, MultiActionRunner(8, session, action))
                        } catch (_: ClipMismatchException) {
                        }
                    }
                }
                return Unit
            }
            else -> {
                // The route object's destination wins over the string; with neither, nothing is
                // navigated and onNavigated is not called.
                val notificationRoute = first as String?
                val route = (second as MobileNotificationRoute?)?.destination
                    ?: notificationRoute
                    ?: return Unit
                (third as NavHostController).navigateToRoute(route)
                (fourth as () -> Unit).invoke()
                return Unit
            }
        }
    }

}
