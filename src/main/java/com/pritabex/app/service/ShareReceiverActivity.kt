package com.pritabex.app.service

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.core.content.IntentCompat
import androidx.compose.runtime.getValue
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import app.async.BackgroundTaskLambda
import app.auth.EncryptedSessionStore
import app.auth.validSession
import com.pritabex.app.R
import com.pritabex.app.data.db.CachedDevice
import com.pritabex.app.data.repository.BatchRepository
import com.pritabex.app.data.repository.ClipboardRepository
import com.pritabex.app.data.repository.DeviceRepository
import com.pritabex.app.data.repository.FileRepository
import com.pritabex.app.data.repository.SecureShareImportMetadata
import com.pritabex.app.data.repository.SecureShareImportStore
import content.ComposableLambdas
import coroutines.CoroutineLauncher
import dagger.hilt.android.AndroidEntryPoint
import io.sentry.IScope
import io.sentry.Sentry
import io.sentry.SentryLevel
import javax.inject.Inject
import screen.ScreenSetup
import app.transfer.ChooseTarget
import app.transfer.IdleState
import app.transfer.SendGate
import app.transfer.SendState
import app.transfer.SendingState
import app.transfer.ShareImportLambda
import app.transfer.ShareInput
import app.transfer.ShareReceiverContent
import transfer.ShareTargetLabels
import app.transfer.TextInput
import transfer.TransferActivityBase
import app.transfer.TransferJob
import app.transfer.UriInput

// ShareReceiverActivity handles content shared from other apps:
// text, a single file, or multiple files, and lets the user pick a target device before sending.
@AndroidEntryPoint
class ShareReceiverActivity : TransferActivityBase() {
    @Inject lateinit var tokenStore: EncryptedSessionStore
    @Inject lateinit var deviceRepository: DeviceRepository
    @Inject lateinit var fileRepository: FileRepository
    @Inject lateinit var clipboardRepository: ClipboardRepository
    @Inject lateinit var batchRepository: BatchRepository
    @Inject lateinit var secureShareImportStore: SecureShareImportStore

    private val sendGate = SendGate()

    companion object {
        // Reports a warning when a secure share completed but deleting its drafts failed.
        private fun sendImportsCleanup() {
            Sentry.withScope { scope -> reportCleanupFailure(scope) }
        }

        private fun reportCleanupFailure(scope: IScope) {
            scope.fingerprint = listOf("secure_share_completed_cleanup_failed")
            Sentry.captureMessage(
                "Secure share completed, but draft cleanup failed",
                SentryLevel.WARNING,
            )
        }
    }

    var uiState: SendState by mutableStateOf<SendState>(IdleState)

    private fun secureShareReviewImportIds(intent: Intent?): List<String> {
        // Only the review action carries import IDs, and a missing extra gives an empty list.
        if (intent?.action != "com.pritabex.app.action.REVIEW_SECURE_IMPORTS") return emptyList()
        return intent.getStringArrayListExtra("com.pritabex.app.extra.SECURE_SHARE_IMPORT_IDS") ?: emptyList()
    }

    fun selectTarget(receiver: CachedDevice) {
        // Ignored unless the screen is choosing a target. The existing targets and imports are
        // carried over with the new device.
        val s = uiState as? ChooseTarget ?: return
        uiState = ChooseTarget(selectedTargetId = receiver.deviceId, targets = s.targets, imports = s.imports)
    }

    fun sendImports(receiver: CachedDevice, imports: List<SecureShareImportMetadata>) {
        // Without a valid session this returns before the gate is touched, so nothing is marked in
        // flight.
        val token = tokenStore.validSession() ?: return
        // Check-and-set under the lock, so a repeated tap while a send is in flight starts no
        // second send.
        synchronized(sendGate) {
            if (sendGate.inFlight) return
            sendGate.inFlight = true
        }
        val label = ShareTargetLabels.targetLabel(receiver)
        // The sending state is shown before the job is launched.
        uiState = SendingState(targetName = label)
        val deleteImport: (SecureShareImportMetadata) -> Unit = secureShareImportStore::delete
        val reportFailure: () -> Unit = { sendImportsCleanup() }
        val sendJob = TransferJob()
        sendJob.handler = deleteImport
        CoroutineLauncher.launch(
            lifecycleScope,
            null,
            null,
            ShareImportLambda(
                receiver,
                this,
                sendJob,
                imports,
                null,
                token,
            ),
            3,
        )
    }

    private fun sharedInputs(intent: Intent?): List<ShareInput> {
        // Blank text is ignored. Text, when present, comes before any URIs in the list.
        val text = intent?.getStringExtra(Intent.EXTRA_TEXT)?.takeIf { it.isNotBlank() }?.let(::TextInput)
        val uris = sharedUris(intent).map(::UriInput)
        return listOfNotNull(text) + uris
    }

    private fun sharedUris(intent: Intent?): List<Uri> {
        // Any action other than SEND or SEND_MULTIPLE yields no URIs, including the review-imports
        // action.
        if (intent == null || (intent.action != Intent.ACTION_SEND && intent.action != Intent.ACTION_SEND_MULTIPLE)) return emptyList()
        val streamUris: List<Uri> = when (intent.action) {
            Intent.ACTION_SEND_MULTIPLE -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                @Suppress("UNCHECKED_CAST")
                IntentCompat.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri::class.java) ?: emptyList()
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM) ?: emptyList()
            }
            Intent.ACTION_SEND -> listOfNotNull(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                },
            )
            else -> emptyList()
        }
        // URIs can also arrive in ClipData, so every item's URI is collected and merged with the
        // stream URIs. Items without a URI are skipped.
        val clipUris = intent.clipData?.let { clip ->
            val out = ArrayList<Uri>()
            var index = 0
            while (index < clip.itemCount) {
                clip.getItemAt(index).uri?.let(out::add)
                index++
            }
            out
        } ?: emptyList()
        // Only content URIs are kept, so file and other schemes are dropped. Duplicates are
        // removed because a sender may put the same URI in both EXTRA_STREAM and ClipData.
        return (streamUris + clipUris).filter { it.scheme.equals("content", ignoreCase = true) }.distinct()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ScreenSetup.apply(this)

        // The session is checked before the intent is read, so nothing is parsed without one.
        if (tokenStore.hasSession.not()) {
            Toast.makeText(this, R.string.share_set_up_first, Toast.LENGTH_SHORT).show()
            finish(); return
        }
        val inputs = sharedInputs(intent)
        val reviewImportIds = secureShareReviewImportIds(intent)
        // Shared inputs take precedence, and review import IDs are counted only when nothing was
        // shared directly.
        val count = if (inputs.size > 0) inputs.size else reviewImportIds.size
        if (count == 0) {
            Toast.makeText(this, R.string.share_nothing, Toast.LENGTH_SHORT).show()
            finish(); return
        }

        ComposableLambdas.setContent(
            this,
            composableLambdaInstance(-1208146815, true, ShareReceiverContent(this, count, 1)),
        )
        CoroutineLauncher.launch(
            lifecycleScope,
            null,
            null,
            BackgroundTaskLambda(
                this,
                inputs,
                reviewImportIds,
                null,
                11,
            ),
            3,
        )
    }
}
