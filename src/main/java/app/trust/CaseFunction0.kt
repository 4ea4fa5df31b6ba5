/*
 * Bundles many unrelated zero-argument actions into one Function0: the constructor's caseId picks
 * a branch of invoke, and refData is the single argument that branch casts to the type it needs.
 * Most branches forward to one call on that object and return its result or Unit. The preference
 * branches also read every entry before they return the Result. One branch enqueues a WorkManager
 * continuation inside a database transaction and then schedules it, and every caseId without its
 * own branch resets and reschedules all WorkManager jobs. A refData of the wrong type for its
 * caseId fails with ClassCastException at the cast.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.trust

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Build
import android.widget.Toast
import androidx.compose.runtime.snapshots.SnapshotStateObserver
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import app.auth.ClipboardOps
import app.auth.DeviceKeyStore
import app.ui.compose.DeviceViewModel
import app.ui.remotefiles.Analytics
import app.ui.savedclips.SavedClipsViewModel
import com.pritabex.app.data.repository.E2eKeyStore
import com.pritabex.app.data.repository.FileRepository
import com.pritabex.app.data.repository.SecurePreferencesRepository
import com.pritabex.app.data.repository.SecureShareImportStore
import com.pritabex.app.service.NotificationCopyActivity
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive
import androidx.work.impl.Schedulers
import androidx.work.impl.WorkContinuationImpl
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.background.systemjob.SystemJobScheduler
import androidx.work.impl.utils.EnqueueRunnable
import androidx.work.impl.utils.checkContentUriTriggerWorkerLimits
import kotlin.jvm.internal.Ref
import kotlin.reflect.KType
import kotlin.time.AbstractLongTimeSource

/**
 * refData is kept untyped and cast again on each invoke, so invoking the same instance twice
 * repeats its action.
 */
class CaseFunction0(
    private val refData: Any?,
    private val caseId: Int
) : Function0<Any?> {
    override fun invoke(): Any? {
        when (caseId) {
            0 -> {
                val journalStore: ApplyJournalStore = refData as ApplyJournalStore
                // Reading all touches every entry and throws away the map, so a read that throws
                // does so here; a failed Result has no value, so it is returned unchanged.
                return journalStore.getPreferences().also { it.getOrNull()?.all }
            }
            1 -> {
                (refData as CoroutineContext).ensureActive()
                return true
            }
            2 -> {
                val trustRepository: ContactTrustRepository = refData as ContactTrustRepository
                // Accessing value creates the lazy Result on first use; then the same full read as
                // case 0 is done.
                return trustRepository.prefsLazy.value.also { it.getOrNull()?.all }
            }
            7 -> {
                val deviceKeyStore: DeviceKeyStore = refData as DeviceKeyStore
                return deviceKeyStore.getStoredPublicKey()
            }
            8 -> {
                return FileRepository.deleteIncomingCacheFile(refData as File)
            }
            9 -> {
                (refData as Function0<*>).invoke()
                return Unit
            }
            10 -> {
                val preferencesRepository: SecurePreferencesRepository = refData as SecurePreferencesRepository
                return preferencesRepository.openPreferences().also { it.getOrNull()?.all }
            }
            11 -> {
                // Moved into SecureShareImportStore.prefs.
                return (refData as SecureShareImportStore).prefs
            }
            12 -> {
                val e2eKeyStore: E2eKeyStore = refData as E2eKeyStore
                // A new MasterKey and preferences object are built on every invocation rather than
                // kept; deterministic AES256_SIV for names lets the same key name map to the same
                // stored entry.
                val masterKey = MasterKey.Builder(e2eKeyStore.context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
                return EncryptedSharedPreferences.create(
                    e2eKeyStore.context,
                    "pritabex-share-link-e2e-v1",
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                )
            }
            13 -> {
                val activity: NotificationCopyActivity = refData as NotificationCopyActivity
                activity.captureFailure("notification_copy_failed")
                // Duration 1 is Toast.LENGTH_LONG; the failure tag is recorded before the message
                // is shown.
                Toast.makeText(activity, com.pritabex.app.R.string.notification_copy_failed, 1).show()
                return Unit
            }
            15 -> {
                val types = refData as ArrayList<*>
                // Only the first element is used, so an empty list throws
                // IndexOutOfBoundsException, and classifier can be null.
                return (types[0] as KType).classifier
            }
            18 -> {
                (refData as DeviceViewModel).reload()
                return Unit
            }
            22 -> {
                (refData as Ref.BooleanRef).element = true
                return Unit
            }
            23 -> {
                (refData as SavedClipsViewModel).openEditor(null)
                return Unit
            }
            24 -> {
                val clipData: ClipData = refData as ClipData
                // getItemAt(0) reads only the first item, so a ClipData with no items throws.
                return Analytics.itemText(clipData.getItemAt(0))
            }
            25 -> {
                val clipboardManager: ClipboardManager = refData as ClipboardManager
                return ClipboardOps.readClip(clipboardManager)
            }
            27 -> {
                val continuation: WorkContinuationImpl = refData as WorkContinuationImpl
                val workManager = continuation.workManagerImpl
                // A continuation is cyclic when one of its own ids is also among its prerequisites.
                val visited = HashSet<String>()
                visited.addAll(continuation.ids)
                val prerequisites = WorkContinuationImpl.prerequisitesFor(continuation)
                var hasCycles = false
                // Example: ids {a} with prerequisites {a, b} sets hasCycles and throws before any
                // database write, while ids {c} with the same prerequisites goes on.
                for (id in visited) {
                    if (prerequisites.contains(id)) {
                        hasCycles = true
                        break
                    }
                }
                if (!hasCycles) visited.removeAll(continuation.ids)
                if (hasCycles) {
                    throw IllegalStateException("WorkContinuation has cycles ($continuation)")
                }
                val workDatabase = workManager.workDatabase
                val configuration = workManager.configuration
                // The limit check and the insert share one transaction: if either throws,
                // endTransaction runs without setTransactionSuccessful and both are rolled back.
                workDatabase.beginTransaction()
                val needsScheduling = try {
                    checkContentUriTriggerWorkerLimits(workDatabase, configuration, continuation)
                    val added = EnqueueRunnable.addToDatabase(continuation)
                    workDatabase.setTransactionSuccessful()
                    added
                } finally {
                    workDatabase.endTransaction()
                }
                // Scheduling runs only after the transaction has ended, and only when
                // addToDatabase reported work that needs it.
                if (needsScheduling) {
                    Schedulers.schedule(configuration, workManager.workDatabase, workManager.schedulers)
                }
                return Unit
            }
            else -> {
                // Every caseId without its own branch ends here and must carry a WorkManagerImpl.
                val workManager: WorkManagerImpl = refData as WorkManagerImpl
                val workDatabase = workManager.workDatabase
                val context = workManager.applicationContext
                // System jobs are cancelled first, then the recorded scheduled state is reset, so
                // the schedule call afterwards treats eligible work as unscheduled and hands it to
                // the schedulers again.
                SystemJobScheduler.cancelAllInAllNamespaces(context)
                workDatabase.workSpecDao().resetScheduledState()
                Schedulers.schedule(workManager.configuration, workDatabase, workManager.schedulers)
                return Unit
            }
        }
    }

}
