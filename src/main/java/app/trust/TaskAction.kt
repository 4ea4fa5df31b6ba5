/*
 * A single Function0 whose behaviour is picked by kind, with two untyped operands that each branch
 * casts to the types it expects. A kind paired with the wrong operands fails with
 * ClassCastException when invoked. Kinds 2 to 7 have no branch of their own, so they fall to the
 * else branch along with every other unmatched kind. Return values differ per branch: Unit,
 * Boolean, Result, Path, Uri or whatever the delegated call returns.
 */
package app.trust

import android.content.ContentResolver
import android.content.ContentValues
import android.content.SharedPreferences
import android.provider.MediaStore

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState
import androidx.compose.runtime.ControlledComposition
import androidx.compose.runtime.MovableContentStateReference
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.State

import app.auth.Account
import app.auth.AuthSessionSnapshot
import com.pritabex.app.data.api.OwnDeviceSignOutRevocation
import com.pritabex.app.data.clipboard.ContactClipboardLocalKeySet
import com.pritabex.app.data.db.CachedDevice
import com.pritabex.app.data.db.CachedFile
import com.pritabex.app.data.model.DeviceLinkResponse
import com.pritabex.app.data.model.ManualTransferDto
import com.pritabex.app.data.repository.ApprovalRecord
import com.pritabex.app.data.repository.ApprovalStorageException
import com.pritabex.app.data.repository.BatchRepository
import com.pritabex.app.data.repository.BatchViewModel
import com.pritabex.app.data.repository.CacheManager
import com.pritabex.app.data.repository.ChunkMetadata
import com.pritabex.app.data.repository.ClipSyncHost
import com.pritabex.app.data.repository.ContactGrantRepository
import com.pritabex.app.data.repository.FileApprovalRepository
import com.pritabex.app.data.repository.DeviceLinkResult
import com.pritabex.app.data.repository.RelayScope
import com.pritabex.app.data.repository.SyncCoordinator
import com.pritabex.app.data.repository.SyncRequest
import com.pritabex.app.service.AutoDownloadWorker
import com.pritabex.app.service.NotificationActionWorker
import com.pritabex.app.service.ShareReceiverActivity

import java.io.File
import java.nio.file.Files

import kotlin.coroutines.CoroutineContext
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.ensureActive

class TaskAction(
    private val kind: Int,
    private val first: Any?,
    private val second: Any?,
) : Function0<Any?> {
    override fun invoke(): Any? = when (kind) {
        // ensureActive throws on a cancelled context, so done is only set to true while the
        // context is still active.
        0 -> {
            val context = first as CoroutineContext
            val done = second as Ref.BooleanRef
            context.ensureActive()
            done.element = true
            true
        }

        // trySend never suspends. A full or closed channel shows up as a failed ChannelResult
        // rather than an exception.
        1 -> {
            (first as Channel<Any?>).trySend(second)
        }


        8 -> {
            val revocation = first as OwnDeviceSignOutRevocation
            val session = second as AuthSessionSnapshot
            revocation.revoke(session)
        }

        9 -> {
            val api = first as BatchRepository
            val processed = second as Account
            api.delegate.process(processed)
        }

        // Blank ids are dropped, and linkedSetOf keeps first-seen order. For example, {"a", " ",
        // "b"} is stored as {"a", "b"}. apply() writes the preferences asynchronously, while
        // recipients is updated at once.
        10 -> {
            val approved = first as Set<String>
            val model = second as BatchViewModel
            val value = approved.filterTo(linkedSetOf()) { it.isNotBlank() }
            val clip = model.settings
            clip.preferences().edit().putStringSet("clipboard_recipient_device_ids", value.toSet()).apply()
            val contacts = model.recipients
            contacts.value = value
            Unit
        }

        // Forwards only the response part of the link result to the callback.
        11 -> {
            (first as Function1<Any?, Unit>).invoke((second as DeviceLinkResult).response)
            Unit
        }

        12 -> {
            val create = first as DeviceLinkResponse
            val auth = second as AuthSessionSnapshot
            Result.success(DeviceLinkResult(create, auth))
        }

        // Emits the persisted recipient set, or an empty set when the key is absent. The Boolean
        // returned by tryEmit is discarded, so an emission that does not go through is not
        // reported.
        13 -> {
            val store = first as CoroutineContext
            val bounds = second as BatchViewModel
            store.ensureActive()
            val contacts = bounds.recipients
            val clip = bounds.settings
            contacts.tryEmit(
                clip.preferences().getStringSet("clipboard_recipient_device_ids", emptySet()).orEmpty().toSet(),
            )
            Unit
        }

        // The held flag is set before the offer id, and the event is logged with that same id.
        14 -> {
            val event = first as ClipSyncHost
            val now = second as String
            event.refreshHeld.value = true
            event.heldOfferId.value = now
            val logCode = event.events
            ClipSyncHost.recordEvent(logCode, "contact_file_offers_refresh_held", now)
            Unit
        }

        15 -> {
            val currentFile = first as File
            val targetFile = second as File
            // Without copy options, Files.move fails if targetFile already exists. On success it
            // returns the target path.
            Files.move(currentFile.toPath(), targetFile.toPath())
        }

        16 -> {
            val host = first as ClipSyncHost
            val dto = second as ManualTransferDto
            val clearCutoff = host.manualTransfers
            val result = dto.id
            clearCutoff.clear(result)
            Unit
        }

        17 -> {
            val replaceFile = first as Function1<Any?, Unit>
            // A null file is passed through to the callback unchanged.
            val result = second as File?
            replaceFile.invoke(result)
            Unit
        }

        18 -> {
            val file = first as CacheManager
            val dto = second as SyncRequest
            // True only when the cache's current id equals this request's id.
            file.currentId() == dto.id
        }

        19 -> {
            val grants = first as SyncCoordinator
            val entry = second as Ref.ObjectRef<SyncRequest>
            // entry.element is read at invocation time, so a reassignment of the ref made before
            // this call is what gets compared.
            grants.cache.currentId() == entry.element.id
        }

        20 -> {
            val approvals = first as FileApprovalRepository
            val output = second as ApprovalRecord
            // commit() is synchronous, and a false result becomes an ApprovalStorageException for
            // the caller.
            val committed = approvals.approvalPreferences().getOrThrow().edit().remove(output.key).commit()
            if (!committed) {
                throw ApprovalStorageException("File approval storage is unavailable. Refresh to retry.")
            }
            Unit
        }

        21 -> {
            val start = first as FileApprovalRepository
            val outbound = second as ContactClipboardLocalKeySet
            val registry = start.keyRegistry
            val relayDomain = outbound.publicKeySet.relayDomain
            val participantId = outbound.publicKeySet.participantId
            val sessions = registry.relayClient
            // A missing relayClient leaves pair null, and the null is still passed to
            // discardRevokedKey.
            val pair = sessions?.identityForRelay(relayDomain)
            // Blocked or unusable relay/participant keys are reported as unavailable.
            synchronized(ContactClipboardKeyStore.lock) {
                // The && short-circuits: for an id already in discardedKeys, which is keyed by
                // storageDir plus the key set id, discardRevokedKey is not called. Both checks and
                // the key creation happen under the shared lock.
                if (!ContactClipboardKeyStore.discardedKeys.contains(
                        registry.storageDir + ContactClipboardKeyStore.keySetIdFor(relayDomain, participantId),
                    ) && registry.discardRevokedKey(relayDomain, participantId, pair)
                ) {
                    registry.createCustodyStore(relayDomain, participantId).ensureKey(outbound)
                } else {
                    ContactKeyCustodyLoadResult(CustodyState.Unavailable, null, null)
                }
            }
        }

        22 -> {
            val preferences = first as SharedPreferences
            val key = second as String
            // Same synchronous-commit rule as kind 20: a failed removal throws instead of
            // returning.
            if (!preferences.edit().remove(key).commit()) {
                throw ApprovalStorageException("The declined approval could not be cleared. Refresh to retry.")
            }
            Unit
        }

        23 -> {
            (first as Function1<Any?, Any?>).invoke((second as RelayScope).payload)
        }

        24 -> {
            val keys = first as ContactGrantRepository
            val scope = second as String
            val domain = keys.transform
            // The cast fails with ClassCastException when transform returns something other than a
            // String.
            domain.invoke(scope) as String
        }

        25 -> {
            val resolver = first as ContentResolver
            val caps = second as ContentValues
            // Returns the new item's Uri, or null when the insert is not performed.
            resolver.insert(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                caps,
            )
        }

        26 -> {
            val value = first as AutoDownloadWorker
            val admitted = second as CachedFile
            // Enqueues only at level 2 or above. At level 1 the file is admitted but no transfer
            // starts.
            if (value.config.level >= 2) {
                value.transfers.enqueue(admitted.id)
            }
            Unit
        }

        27 -> {
            val shell = first as NotificationActionWorker
            val text = second as String
            val authHeader = shell.actionHandler
            authHeader.perform(text)
            Unit
        }

        28 -> {
            val shell = first as ShareReceiverActivity
            val selection = second as ChunkMetadata
            // Returns whatever importShare returns.
            shell.secureShareImportStore.importShare(selection)
        }

        else -> {
            // With a null device the handler is never called and the branch just returns Unit.
            val receipt = first as CachedDevice?
            val handler = second as Function1<Any?, Unit>
            receipt?.let { handler.invoke(it) }
            Unit
        }
    }
}
