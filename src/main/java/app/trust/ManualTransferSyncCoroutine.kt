/*
 * Runs one of four suspend operations picked by caseIndex, casting its untyped constructor
 * arguments to the types that case needs, so a wrongly placed argument fails with
 * ClassCastException. Case 0 writes a journal entry on the main dispatcher, cases 1 and 2 run
 * session-bound work while holding the repository's mutex, and case 3 accepts pending contact
 * transfer offers and returns them rewritten from the accepted manifests.
 */
package app.trust

import app.auth.AuthIdentity
import app.auth.AuthSessionSnapshot
import app.auth.EncryptedSessionStore
import app.util.Base64Encoder
import com.pritabex.app.data.repository.CacheManager
import com.pritabex.app.data.repository.ClipSyncHost
import com.pritabex.app.data.repository.ClipboardWriter
import com.pritabex.app.data.repository.EncryptedResult
import com.pritabex.app.data.repository.FileUploader
import com.pritabex.app.data.repository.OwnerToken
import com.pritabex.app.data.repository.RepositoryAction
import androidx.compose.foundation.lazy.g_2
import androidx.lifecycle.k0_2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException

// Suspend body behind several repository calls; caseIndex picks the one to run.
class ManualTransferSyncCoroutine(
    private val caseIndex: Int,
    private val arg0: Any?,
    private val arg1: Any?,
    private val context: Any?,
    private val arg3: Any?,
    private val arg4: Any?,
    private val arg5: Any?,
    private val arg6: Any?,
) {

    /**
     * The scope argument is unused, and every caseIndex other than 0, 1 or 2, negatives included,
     * runs case 3.
     */
    suspend operator fun invoke(scope: CoroutineScope): Any? = when (caseIndex) {
        0 -> runCase0()
        1 -> runCase1()
        2 -> runCase2()
        else -> runCase3()
    }

    private suspend fun runCase0(): Any? {
        val fileCache  = arg0 as ApplyJournalStore
        val edge       = arg1 as ContactClipboardApplyJournalEntry
        val d0         = context as kotlin.coroutines.CoroutineContext
        val ioWriter   = arg3 as EncryptedSessionStore
        val authSess   = arg4 as AuthIdentity
        val policy2    = arg5 as ClipboardPolicy
        val writer     = arg6 as ClipboardWriter
        return withContext(Dispatchers.Main.immediate) {
            JournalWriteAction(fileCache, edge, d0, ioWriter, authSess, policy2, writer)()
        }
    }

    private suspend fun runCase1(): Any? {
        val repository  = arg5 as ClipSyncHost
        // A null snapshot returns null before any session check or lock.
        val authSession = arg4 as AuthSessionSnapshot? ?: return null
        val policy      = arg6 as String
        // Checked before taking the mutex, so a stale session throws instead of waiting for the
        // lock.
        repository.session.requireCurrentAuthSession(authSession)
        return try {
            repository.mutex.withLock {
                repository.session.withCurrentSession(
                    k0_2(authSession, repository, policy, null, 3),
                ) as File
            }
        } catch (t: CancellationException) {
            // Rethrown so cancellation still propagates instead of becoming the null failure
            // result below.
            throw t
        } catch (e: Exception) {
            // Any other failure runs RepositoryAction with code 7 under the same snapshot and
            // yields null instead of a File.
            repository.session.withAuthSession(authSession, RepositoryAction(repository, 7))
            null
        }
    }

    private suspend fun runCase2(): Any? {
        val instance  = arg4 as CacheManager
        val authSess  = arg5 as AuthSessionSnapshot
        val owner     = arg6 as OwnerToken

        return instance.mutex.withLock {
            // A non-Boolean result throws inside the lock, which withLock still releases.
            instance.session.withAuthSession(authSess, g_2(instance, authSess, owner, 11)) as Boolean
        }
    }

    private suspend fun runCase3(): Any? {
        val transferHost = arg6 as FileUploader
        val repository   = transferHost
        // Captured before the request so the check after it can detect that the current identity
        // changed meanwhile.
        val currentAuth = repository.tokens.currentIdentity() ?: throw ApiError("manual_e2e_sign_in_required")

        val inboundTransfers = repository.api.getContactTransferOffers()
        repository.tokens.requireCurrentIdentity(currentAuth)
        if (!inboundTransfers.isSuccessful) {
            // The error body is closed before throwing, and the message comes from the HTTP status
            // code.
            inboundTransfers.errorBody()?.close()
            throw ApiError(Base64Encoder.httpErrorCode(inboundTransfers.code()))
        }

        val inbound = inboundTransfers.body() ?: throw ApiError("manual_e2e_control_invalid")
        // Receives true when no offers arrived, while ensureReady below gets the opposite flag.
        val authSession = repository.establishSession(inbound.isEmpty())
        ManualTransferCrypto.ensure("manual_e2e_session_changed", authSession.identity == currentAuth)

        val transferScopes = inbound.isNotEmpty()
        FileUploader.ensureReady(transferHost, authSession, transferScopes)

        val mergedInbound = inbound.map { outbound ->
            val envelope = outbound.e2e ?: throw ApiError("manual_e2e_offer_envelope_required")
            val entry = envelope.admission.context

            // The offer's contentHash is lowercased but wireHash is not, so "AB12" matches a
            // wireHash of "ab12" and never one of "AB12".
            ManualTransferCrypto.ensure(
                "manual_e2e_transfer_metadata_changed",
                outbound.e2eDigest == envelope.admission.digest() &&
                    outbound.counterpartUserId != null &&
                    outbound.originalFileName == entry.fileName &&
                    outbound.sizeBytes == envelope.admission.wireLength &&
                    outbound.contentHash?.lowercase(Locale.ROOT) == envelope.admission.wireHash &&
                    outbound.status == "pending"
            )

            val updatedEnvelope = FileUploader.acceptEnvelope(
                transferHost,
                authSession,
                outbound.id,
                envelope,
                outbound.counterpartUserId!!,
            ) as EncryptedResult
            val manifest = updatedEnvelope.manifest
            // Only size, hash and note change, and id, status and the other fields stay as sent.
            outbound.copy(
                sizeBytes = manifest.length,
                contentHash = manifest.hash,
                note = manifest.note,
            )
        }

        // Runs even for an empty offer list, which is then returned as is.
        repository.verifySession(authSession)
        return mergedInbound
    }
}
