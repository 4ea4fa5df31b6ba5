/*
 * Runs one of many small actions, chosen by the integer kind, as a no-argument function, so that a
 * single type can be handed to anything expecting a () -> Any? callback. Each action reads its
 * arguments by casting the three untyped slots to the types it expects. Results come back either
 * as the return value or, for kinds 18, 22 and 26, through a Ref holder passed in the first slot.
 * Kind 21 builds a kind 23 task to share a staged image, and the two share a BooleanRef recording
 * whether the chooser was reached. Kinds 25, 27 and 28 return a Boolean that says whether their
 * view model work ran.
 */
package androidx.compose.foundation.lazy

import app.trust.ContactClipboardKeyStore
import android.app.Notification
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.util.Base64
import androidx.compose.foundation.contextmenu.c_2
import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewModelScope
import app.startup.StartupTask
import app.auth.StagedClipboardImage as q_2
import com.google.gson.JsonObject
import com.pritabex.app.MainActivity
import com.pritabex.app.R
import com.pritabex.app.data.model.ClipboardLatestResponse
import com.pritabex.app.data.model.ClipboardRecentEvent
import com.pritabex.app.data.model.ManualTransferDto
import com.pritabex.app.data.repository.ApprovalRecord
import com.pritabex.app.data.repository.BatchRepository
import com.pritabex.app.data.repository.ClipboardSelection
import com.pritabex.app.data.repository.ContactKeyRepository
import com.pritabex.app.data.repository.DeviceRepository
import com.pritabex.app.data.repository.FileApprovalRepository
import com.pritabex.app.data.repository.FileEntry2
import com.pritabex.app.data.repository.FileRepository
import com.pritabex.app.data.repository.IllegalStateMessageException
import com.pritabex.app.data.repository.OwnedTransfer
import com.pritabex.app.data.repository.OwnerToken
import com.pritabex.app.data.repository.RepositoryLambda
import com.pritabex.app.data.repository.keyStoreProvider
import com.pritabex.app.service.NotificationActionWorker
import com.pritabex.app.service.SyncForegroundService
import com.pritabex.app.service.SyncWorker
import app.contacts.Contact
import app.transfer.TransferNotifier
import app.clipboard.AccountPresentation
import app.clipboard.ClipboardUiState
import app.clipboard.ContactClipboardViewModel
import app.clipboard.OwnedClipboardItem
import app.clipboard.RecentLoad
import androidx.core.content.ContextCompat as ContextExecutors
import app.ui.remotefiles.Analytics
import app.auth.Account
import app.auth.AuthSessionSnapshot
import app.auth.ClipMismatchException
import app.auth.ClipboardImages as ClipboardImagesKt
import app.auth.toSessionKey
import app.auth.EncryptedSessionStore
import app.data.support.Failure
import app.data.support.Result2
import app.data.support.Retry
import jobs.CoroutineJob
import app.coroutines.CoroutineLauncher
import app.coroutines.getValue
import app.coroutines.setValue
import app.coroutines.updateState
import kotlinx.coroutines.Job
import java.io.File
import java.net.URLConnection
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref

/**
 * The three slots have no fixed meaning: each kind assigns them its own types, and a slot of the
 * wrong type fails at its cast with ClassCastException when invoke runs, not when the task is
 * built.
 */
class DeferredTask(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val kind: Int
) : () -> Any? {
  /**
   * Every branch casts before doing any work, so the return type depends on the kind: Unit, a
   * Boolean, a session snapshot, a row count, a nullable Long or a callee's own result.
   */
  public override fun invoke(): Any? {
    return when (kind) {
      4 -> {
        val context: CoroutineContext = first as CoroutineContext
        val repository: DeviceRepository = second as DeviceRepository
        val token: AuthSessionSnapshot? = third as AuthSessionSnapshot?
        CoroutineLauncher.ensureActive(context)
        val session: AuthSessionSnapshot? = repository.session
        // The cached devices are published only while the repository's session still has the same
        // credentials as the snapshot captured earlier; a null or changed session publishes an
        // empty list instead, so a previous login's devices are not shown.
        repository.folderIds.setValue(if (session != null && session.sameCredentials(token)) repository.cachedDeviceDao.getAllForRefresh() else emptyList())
        Unit
      }
      5 -> {
        val repository: FileRepository = first as FileRepository
        val transfers: List<*> = second as List<*>
        val owner: Account = third as Account
        val offers = transfers.map { OwnedTransfer(it as ManualTransferDto, owner) }
        // Offers are published, the cache flag is set to false and both error holders are cleared,
        // so a successful load also wipes any earlier error.
        repository.offers.updateState(null, offers)
        repository.cacheFlow.updateState(null, false)
        repository.errorState.setValue(null)
        repository.lastError.set(null)
        Unit
      }
      6 -> {
        val repository: FileRepository = first as FileRepository
        val account: String = second as String
        // Only the exception's simple class name is recorded with the account, not its message.
        repository.recordRetry(account, (third as Exception).javaClass.simpleName)
        Unit
      }
      8 -> {
        val repository: FileRepository = first as FileRepository
        val account: Account = second as Account
        val expectedOwner: String = third as String
        val session: EncryptedSessionStore = repository.session
        session.requireIdentity(account)
        val authSessionSnapshot: AuthSessionSnapshot = session.currentAuthSession()
        // The snapshot is returned only when its owner matches the expected one; otherwise
        // ClipMismatchException is thrown after identity has already been required.
        if (FileEntry2.ownerOf(authSessionSnapshot) != expectedOwner) throw ClipMismatchException()
        authSessionSnapshot
      }
      9 -> {
        val repository: FileRepository = first as FileRepository
        val account: String = second as String
        val devices: List<*> = third as List<*>
        // A device list fetched for an account that is no longer active is replaced by an empty
        // list rather than published.
        repository.devices.setValue(if (repository.activeDeviceId != account) emptyList<Any?>() else devices)
        Unit
      }
      10 -> {
        val store: FileEntry2 = first as FileEntry2
        val beforeClear: Function0<*> = second as Function0<*>
        val afterClear: Function0<*> = third as Function0<*>
        val prefs: SharedPreferences = store.prefs
        // The owner comes from the current identity, falling back to the stored "active-owner"
        // value, and may still be null.
        val owner: String? = store.currentIdentity() ?: prefs.getString("active-owner", null)
        val appContext: Context = store.context.applicationContext
        val executor = ContextExecutors.getMainExecutor(appContext)
        // The StartupTask is queued on the main executor, so it does not run inline with the rest
        // of this branch.
        executor.execute(StartupTask(appContext, executor, RepositoryLambda(10), 3))
        FileEntry2.resetLocalState(store)
        // check throws IllegalStateException if the commit fails, which stops the branch before
        // any tables are cleared; each block gets a fresh random generation value.
        if (owner != null) check(prefs.edit().putString("blocked-owner", owner).putString("blocked-owner-generation", UUID.randomUUID().toString()).commit())
        // The callbacks bracket clearAllTables in a fixed order: local state reset, block
        // recorded, beforeClear, tables cleared, afterClear, then true is returned.
        beforeClear.invoke()
        store.database.clearAllTables()
        afterClear.invoke()
        true
      }
      11 -> {
        val store: FileEntry2 = first as FileEntry2
        val session: AuthSessionSnapshot = second as AuthSessionSnapshot
        val token: OwnerToken = third as OwnerToken
        val owner: String? = FileEntry2.ownerOf(session)
        val prefs: SharedPreferences = store.prefs
        // All five conditions must hold; the generation must equal the one written by the matching
        // block, so a token from an older block of the same owner leaves a newer block in place.
        val unblocked: Boolean = owner != null && token.owner == owner && prefs.getString("active-owner", null) == owner && prefs.getString("blocked-owner", null) == owner && prefs.getString("blocked-owner-generation", null) == token.generation
        // Removal must commit or check throws, so true is returned only after the block is gone.
        if (unblocked) check(prefs.edit().remove("blocked-owner").remove("blocked-owner-generation").commit())
        unblocked
      }
      12 -> {
        val repository: BatchRepository = first as BatchRepository
        val selection: ClipboardSelection = second as ClipboardSelection
        val expectedAccount: Account? = third as Account?
        val session: EncryptedSessionStore = repository.session
        // The selection is applied first; the identity check runs only when an expected account
        // was passed, and the current session is returned.
        repository.clipboards.select(selection)
        if (expectedAccount != null) session.requireIdentity(expectedAccount)
        session.currentAuthSession()
      }
      13 -> {
        val repository: FileApprovalRepository = first as FileApprovalRepository
        val approval: ApprovalRecord = second as ApprovalRecord
        val approvalJson: JsonObject = third as JsonObject
        // getOrThrow rethrows a preferences failure before anything is read or written.
        val prefsResult = repository.approvalPreferences()
        val blockedKeys: MutableSet<String> = repository.blockedStorageKeys
        val prefs: SharedPreferences = prefsResult.getOrThrow()
        val storageKey: String = approval.storageKey
        // previous is null when no approval was stored; putting null back removes the key, which
        // restores that empty state.
        val previous: String? = prefs.getString(storageKey, null)
        if (!prefs.edit().putString(storageKey, approvalJson.toString()).commit()) {
          blockedKeys.add(storageKey)
          // Try to put the previous value back; the key stays blocked unless that succeeds.
          val restored = runCatching { prefs.edit().putString(storageKey, previous).commit() }
          // Only a restore whose commit returned true unblocks the key; a thrown or false restore
          // keeps it in blockedStorageKeys.
          if (restored.getOrDefault(false)) blockedKeys.remove(storageKey)
          throw IllegalStateMessageException("File approval could not be saved. Retry keeps the existing request.")
        }
        Unit
      }
      14 -> {
        val repository: ContactKeyRepository = first as ContactKeyRepository
        (repository.keyStoreProvider.get() as ContactClipboardKeyStore).acquireKeySet(second as String, third as String)
      }
      // Returns the updated row count from the resolver.
      15 -> (first as ContentResolver).update(second as Uri, third as ContentValues, null, null)
      16 -> {
        val resolver: ContentResolver = second as ContentResolver
        val uri: Uri = third as Uri
        // A null cursor yields null; use closes the cursor after reading.
        resolver.query(uri, arrayOf("_size"), null, null, null)?.use { cursor ->
          val columnIndex: Int = cursor.getColumnIndex("_size")
          // Null is returned when the column is absent, there is no row, or the size is SQL NULL;
          // for example a row with _size 2048 yields 2048L.
          if (columnIndex >= 0 && cursor.moveToFirst() && !cursor.isNull(columnIndex)) cursor.getLong(columnIndex) else null
        }
      }
      17 -> {
        // The notice is built by TransferNotifier.showFileReady.
        (first as TransferNotifier).showFileReady(second as String, third as File)
        Unit
      }
      18 -> {
        val outcome: Ref.ObjectRef<Any?> = first as Ref.ObjectRef<Any?>
        val worker: NotificationActionWorker = second as NotificationActionWorker
        val id: String = third as String
        // Pending actions that all run give success; otherwise the attempt count decides: counts 0
        // and 1 give Retry, and 2 or more report the id and give Failure.
        val result: Result2 = if (worker.actionRunner.runPending()) {
          Result2.success()
        } else if (worker.workerParams.runAttemptCount >= 2) {
          worker.failureReporter.report(id)
          Failure()
        } else {
          Retry()
        }
        // The outcome is handed back through the Ref, so invoke itself returns Unit.
        outcome.element = result
        Unit
      }
      // Returns whatever recordDelivery returns for the given context and list.
      20 -> (second as SyncWorker).recordDelivery(first as CoroutineContext, third as List<*>)
      21 -> {
        val context: Context = first as Context
        val item: OwnedClipboardItem = second as OwnedClipboardItem
        val clipboardItem: ClipboardRecentEvent = item.event
        val owner: Account = item.owner
        val viewModel: ContactClipboardViewModel = third as ContactClipboardViewModel
        var image: q_2? = null
        try {
          val payloadBase64: String? = clipboardItem.payloadBase64
          if (payloadBase64 != null) {
            val id: Long = clipboardItem.id
            // Malformed Base64 throws IllegalArgumentException, caught below, which leaves image
            // null.
            val bytes: ByteArray = Base64.decode(payloadBase64, 0)
            image = ClipboardImagesKt.stageImage(context, id, bytes)
          }
        } catch (e: Exception) {
          // An undecodable payload is reported as unavailable below.
        }
        // A null image covers both a missing payload and any failure while decoding or staging.
        if (image == null) {
          viewModel.reportError(owner, "Clipboard image is unavailable")
        } else {
          // started is set only by the kind 23 task, just before it launches the chooser.
          val started: Ref.BooleanRef = Ref.BooleanRef()
          try {
            // image.a() is called when runForOwner returns false; once started is true, the
            // exception paths below do not call it.
            if (!viewModel.runForOwner(owner, DeferredTask(image, context, started, 23))) image.a()
          } catch (exception: CancellationException) {
            if (!started.element) image.a()
            // Cancellation is rethrown so the surrounding coroutine still cancels; other failures
            // become a user-facing error instead.
            throw exception
          } catch (t: Exception) {
            if (!started.element) image.a()
            viewModel.reportError(owner, "Could not share this image")
          }
        }
        Unit
      }
      22 -> {
        (first as Ref.ObjectRef<Any?>).element = ClipboardImagesKt.copyToClipboard(second as Context, third as q_2)
        Unit
      }
      23 -> {
        val image: q_2 = first as q_2
        val context: Context = second as Context
        val started: Ref.BooleanRef = third as Ref.BooleanRef
        val uri: Uri = image.c(context)
        // The chooser wraps a SEND intent typed image/png that carries the staged image's Uri as
        // its stream extra.
        val shareIntent: Intent = Intent("android.intent.action.SEND").also { it.setType("image/png"); it.putExtra("android.intent.extra.STREAM", uri); it.addFlags(1) }
        val chooser: Intent = Intent.createChooser(shareIntent, "Share clipboard image")
        // started is set before startActivity, so if launching throws, kind 21 treats the image as
        // handed off and skips image.a().
        started.element = true
        context.startActivity(chooser)
        Unit
      }
      25 -> {
        val viewModel: ContactClipboardViewModel = first as ContactClipboardViewModel
        val owner: Account = second as Account
        val transform: Function1<Any?, Any?> = third as Function1<Any?, Any?>
        val job: CoroutineJob? = viewModel.viewModelScope.coroutineContext[Job]
        // A missing or inactive scope Job means the view model is finished, so nothing is posted
        // and false is returned.
        if (job == null || !job.isActive) return false
        // Updates for an owner that is no longer current are dropped with false.
        if (!viewModel.isCurrentOwner(owner)) return false
        val uiState = viewModel.uiState
        var base: ClipboardUiState = uiState.getValue() as ClipboardUiState
        // When the pending presentation is for another owner or absent, an empty state is posted
        // first so the old owner's data is not shown.
        if (viewModel.pendingSession?.owner != owner) {
          base = ClipboardUiState()
          viewModel.pendingSession = AccountPresentation(owner, base)
          viewModel.postState(base)
        }
        // The transform is applied to the fresh presentation when the owner changed, otherwise to
        // the current uiState value.
        val updated: ClipboardUiState = transform.invoke(base) as ClipboardUiState
        // pendingSession and the posted state are both set to the transformed value, keeping them
        // in step.
        viewModel.pendingSession = AccountPresentation(owner, updated)
        viewModel.postState(updated)
        true
      }
      26 -> {
        (first as Ref.ObjectRef<Any?>).element = (second as c_2).invoke(third as Uri)
        Unit
      }
      27 -> {
        val viewModel: ContactClipboardViewModel = first as ContactClipboardViewModel
        val load: RecentLoad = second as RecentLoad
        val block: Function0<*> = third as Function0<*>
        // A load that is no longer the pending send is ignored, as is one whose owner is no longer
        // current.
        if (viewModel.pendingSend != load) return false
        if (!viewModel.isCurrentOwner(load.owner)) return false
        block.invoke()
        true
      }
      28 -> {
        val viewModel: ContactClipboardViewModel = first as ContactClipboardViewModel
        val owner: Account = second as Account
        val block: Function0<*> = third as Function0<*>
        val job: CoroutineJob? = viewModel.viewModelScope.coroutineContext[Job]
        if (job == null || !job.isActive) return false
        if (!viewModel.isCurrentOwner(owner)) return false
        // Unlike kind 25, a pending presentation for another owner is not replaced here; the block
        // is skipped and false is returned.
        if (viewModel.pendingSession?.owner != owner) return false
        block.invoke()
        true
      }
      else -> {
        // Every kind not listed above lands here and is read as a callback, a contact and a text
        // state.
        val callback: Function2<Any?, Any?, Any?> = first as Function2<Any?, Any?, Any?>
        val contact: Contact = second as Contact
        val state: MutableState<*> = third as MutableState<*>
        val trimmed: String = (state.value as String).trim()
        // The text is trimmed and blank input becomes null, so "  hi " passes "hi" and "   "
        // passes null with the contact's deviceId.
        callback.invoke(contact.deviceId, trimmed.ifEmpty { null })
        Unit
      }
    }
  }
}
