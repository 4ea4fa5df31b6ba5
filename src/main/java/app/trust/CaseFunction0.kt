package app.trust

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Build
import android.widget.Toast
import androidx.compose.foundation.text.modifiers.TextAnnotatedStringNode
import androidx.compose.foundation.text.modifiers.TextStringSimpleNode
import androidx.compose.runtime.snapshots.SnapshotStateObserver
import androidx.compose.ui.text.platform.style.ShaderBrushSpan
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import app.analytics.api.TransferItem
import app.auth.ClipboardOps
import app.auth.DeviceKeyStore
import app.join.AppHelpers
import app.network.HttpClientProvider
import app.network.TransferItemRequest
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
import kotlin.jvm.internal.Ref
import kotlin.reflect.KType
import kotlin.time.AbstractLongTimeSource

/**
 * Runs one of many bodies selected by caseId. refData is cast to the type that case expects, and a
 * mismatch throws ClassCastException. Any caseId not listed falls through to the final branch.
 */
class CaseFunction0(
    private val refData: Any?,
    private val caseId: Int
) : Function0<Any?> {
    override fun invoke(): Any? {
        when (caseId) {
            0 -> {
                val journalStore: ApplyJournalStore = refData as ApplyJournalStore
                // Reading all forces the file to load now, so a read failure throws here. The map
                // is discarded and the Result is returned unchanged.
                return journalStore.getPreferences().also { it.getOrNull()?.all }
            }
            1 -> {
                w7.d0.e(refData as CoroutineContext)
                return true
            }
            2 -> {
                val trustRepository: ContactTrustRepository = refData as ContactTrustRepository
                return trustRepository.prefsLazy.value.also { it.getOrNull()?.all }
            }
            3 -> return TextAnnotatedStringNode.d(refData as TextAnnotatedStringNode)
            4 -> return TextStringSimpleNode.a(refData as TextStringSimpleNode)
            5 -> return SnapshotStateObserver.b(refData as SnapshotStateObserver)
            6 -> return androidx.lifecycle.t0_2.h(refData as androidx.lifecycle.h1_2)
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
                // Duration 1 is Toast.LENGTH_LONG.
                Toast.makeText(activity, com.pritabex.app.R.string.notification_copy_failed, 1).show()
                return Unit
            }
            14 -> {
                val serializer: f8.d_2 = refData as f8.d_2
                val descriptor = AppHelpers.buildDescriptor(
                    "kotlinx.serialization.Polymorphic",
                    h8.c_2.d,
                    arrayOf<h8.f_2>(),
                    androidx.compose.foundation.contextmenu.c_2(serializer, 16),
                )
                return h8.b_2(descriptor, serializer.a)
            }
            15 -> {
                val types = refData as ArrayList<*>
                // Only the first type is used, and an empty list throws IndexOutOfBoundsException.
                return (types[0] as KType).classifier
            }
            16 -> return ShaderBrushSpan.a(refData as ShaderBrushSpan)
            17 -> {
                val descriptor: h8.g_2 = refData as h8.g_2
                return j8.c1_2.d(descriptor, descriptor.k)
            }
            18 -> {
                (refData as DeviceViewModel).reload()
                return Unit
            }
            19 -> {
                val serializer: j8.y0 = refData as j8.y0
                return AppHelpers.buildDescriptor(
                    "kotlin.Unit",
                    h8.j_2.g,
                    arrayOf<h8.f_2>(),
                    androidx.compose.foundation.contextmenu.c_2(serializer, 24),
                )
            }
            20 -> {
                val transferItem: TransferItem = refData as TransferItem
                return TransferItemRequest(transferItem)
            }
            21 -> return AbstractLongTimeSource.a(refData as AbstractLongTimeSource)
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
                // Only the first item is read, and ClipData with no items throws
                // IndexOutOfBoundsException.
                return Analytics.itemText(clipData.getItemAt(0))
            }
            25 -> {
                val clipboardManager: ClipboardManager = refData as ClipboardManager
                return ClipboardOps.readClip(clipboardManager)
            }
            26 -> {
                val clientProvider: HttpClientProvider = refData as HttpClientProvider
                // The derived client keeps the base client's settings but turns off automatic
                // retry, so a connection failure reaches the caller.
                return clientProvider.client.newBuilder().retryOnConnectionFailure(false).build()
            }
            27 -> {
                val continuation: t2.m_2 = refData as t2.m_2
                val workManager = continuation.e
                // A continuation is cyclic when one of its own ids is also among its prerequisites.
                val visited = HashSet<String>()
                visited.addAll(continuation.i)
                val prerequisites = t2.m_2.c0(continuation)
                var hasCycles = false
                for (id in visited) {
                    if (prerequisites.contains(id)) {
                        hasCycles = true
                        break
                    }
                }
                // With no cycle, visited is left empty again.
                if (!hasCycles) visited.removeAll(continuation.i)
                if (hasCycles) {
                    throw IllegalStateException("WorkContinuation has cycles ($continuation)")
                }
                val workDatabase = workManager.i
                val configuration = workManager.h
                // Both steps run in one transaction. If either throws, setTransactionSuccessful is
                // skipped and endTransaction in finally rolls them back.
                workDatabase.beginTransaction()
                val needsScheduling = try {
                    h5.b_2.h(workDatabase, configuration, continuation)
                    val added = c3.c_2.a(continuation)
                    workDatabase.setTransactionSuccessful()
                    added
                } finally {
                    workDatabase.endTransaction()
                }
                // Runs after the transaction has ended, and only when the transaction block
                // returned true.
                if (needsScheduling) {
                    t2.h_2.b(configuration, workManager.i, workManager.k)
                }
                return Unit
            }
            else -> {
                val workManager: t2.q_2 = refData as t2.q_2
                val workDatabase = workManager.i
                val context = workManager.g
                if (Build.VERSION.SDK_INT >= 34) {
                    w2.a_2.b(context).cancelAll()
                }
                // The service may be null. A null or empty job list skips cancellation.
                val jobScheduler = context.getSystemService("jobscheduler") as JobScheduler?
                val jobs = w2.c_2.e(context, jobScheduler)
                if (jobs != null && !jobs.isEmpty()) {
                    for (info in jobs) {
                        w2.c_2.c(jobScheduler, (info as JobInfo).id)
                    }
                }
                // Stored scheduled state is reset only after the jobs have been cancelled. The
                // scheduling call then runs against that reset state.
                workDatabase.workSpecDao().resetScheduledState()
                t2.h_2.b(workManager.h, workDatabase, workManager.k)
                return Unit
            }
        }
    }

}
