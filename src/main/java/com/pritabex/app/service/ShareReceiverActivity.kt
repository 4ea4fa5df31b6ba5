/*
 * Receives content shared from other apps, or a request to review stored secure-share drafts, and
 * walks the user through choosing one of their devices to send it to. onCreate rejects the launch
 * if there is no session or nothing to send, shows the Compose content and starts a background
 * load. Shared text and content URIs are stored as secure-share imports, or existing imports are
 * looked up by id, and the device list is refreshed. The outcome is published through uiState,
 * which moves from idle to an error or a target choice. selectTarget only records a pick while the
 * choice is showing, and sendImports moves to the sending state, with sendGate letting only one
 * send start at a time.
 */
package com.pritabex.app.service

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.content.IntentCompat
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import app.auth.EncryptedSessionStore
import app.auth.validSession
import com.pritabex.app.R
import com.pritabex.app.data.db.CachedDevice
import com.pritabex.app.data.repository.BatchRepository
import com.pritabex.app.data.repository.ClipboardRepository
import com.pritabex.app.data.repository.DeviceRepository
import com.pritabex.app.data.repository.FileRepository
import com.pritabex.app.data.repository.SecureShareImportMetadata
import com.pritabex.app.data.repository.ByteStreamSupplier
import com.pritabex.app.data.repository.ClipboardItemType
import com.pritabex.app.data.repository.SecureShareImportStore
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.internal.managers.ActivityComponentManager
import dagger.hilt.internal.GeneratedComponentManagerHolder
import io.sentry.IScope
import io.sentry.Sentry
import io.sentry.SentryLevel
import java.nio.charset.StandardCharsets
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.transfer.ChooseFromTargets
import app.transfer.ChooseTarget
import app.transfer.ErrorState
import app.transfer.IdleState
import app.transfer.NoTargets
import app.transfer.SendGate
import app.transfer.SendState
import app.transfer.SendingState
import app.transfer.ShareInput
import app.transfer.ShareReceiverContent
import app.transfer.ShareImportLambda
import app.transfer.TransferJob
import app.transfer.TargetChoice
import app.transfer.TextInput
import app.transfer.UriInput

// ShareReceiverActivity handles content shared from other apps:
// text, a single file, or multiple files, and lets the user pick a target device before sending.
@AndroidEntryPoint
class ShareReceiverActivity : ComponentActivity(), GeneratedComponentManagerHolder {
    /**
     * Its initialization state is also what inject() checks to decide whether injection has
     * already happened.
     */
    @Inject lateinit var tokenStore: EncryptedSessionStore
    @Inject lateinit var deviceRepository: DeviceRepository
    @Inject lateinit var fileRepository: FileRepository
    @Inject lateinit var clipboardRepository: ClipboardRepository
    @Inject lateinit var batchRepository: BatchRepository
    @Inject lateinit var secureShareImportStore: SecureShareImportStore

    /**
     * Shared monitor and flag that sendImports checks and sets together, so two quick taps cannot
     * both start a send.
     */
    private val sendGate = SendGate()

    private val componentManager by lazy { ActivityComponentManager(this) }

    init {
        // ComponentActivity calls context-available listeners before super.onCreate returns, so
        // the injected fields are ready when onCreate reads tokenStore.
        addOnContextAvailableListener { inject() }
    }

    override fun componentManager(): ActivityComponentManager = componentManager

    override fun generatedComponent(): Any = componentManager.generatedComponent()

    /** Members already given (by whoever built this activity) are kept. */
    fun inject() {
        // Only tokenStore is checked: if it was already set, none of the fields are injected here,
        // including the other repositories.
        if (!::tokenStore.isInitialized) {
            (generatedComponent() as ShareReceiverActivity_GeneratedInjector).injectShareReceiverActivity(this)
        }
    }

    companion object {
        /** Opens this activity to review and send the stored secure-share [draft]. */
        fun reviewSecureImport(context: Context, draft: SecureShareImportMetadata) {
            // The action and extra key must match the ones secureShareReviewImportIds reads, or
            // the review launch finds no ids and finishes as "nothing to share".
            context.startActivity(
                Intent(context, ShareReceiverActivity::class.java)
                    .setAction("com.pritabex.app.action.REVIEW_SECURE_IMPORTS")
                    .putStringArrayListExtra("com.pritabex.app.extra.SECURE_SHARE_IMPORT_IDS", arrayListOf(draft.importId)),
            )
        }

        fun sendImportsCleanup() {
            // withScope keeps the fingerprint on this one capture, so the global scope is not
            // changed.
            Sentry.withScope { scope -> reportCleanupFailure(scope) }
        }

        private fun reportCleanupFailure(scope: IScope) {
            // A fixed fingerprint groups every cleanup failure into one Sentry issue, whatever the
            // stack or message.
            scope.fingerprint = listOf("secure_share_completed_cleanup_failed")
            Sentry.captureMessage(
                "Secure share completed, but draft cleanup failed",
                SentryLevel.WARNING,
            )
        }
    }

    /**
     * Compose state read by the UI; each transition assigns a whole new state object instead of
     * mutating the current one.
     */
    var uiState: SendState by mutableStateOf<SendState>(IdleState)

    private fun secureShareReviewImportIds(intent: Intent?): List<String> {
        // A missing extra on a matching action also gives an empty list, which onCreate treats as
        // nothing to share.
        if (intent?.action != "com.pritabex.app.action.REVIEW_SECURE_IMPORTS") return emptyList()
        return intent.getStringArrayListExtra("com.pritabex.app.extra.SECURE_SHARE_IMPORT_IDS") ?: emptyList()
    }

    fun selectTarget(receiver: CachedDevice) {
        // Ignored in any other state; for example, in Sending a late tap changes nothing.
        val s = uiState as? ChooseTarget ?: return
        uiState = ChooseTarget(selectedTargetId = receiver.deviceId, targets = s.targets, imports = s.imports)
    }

    fun sendImports(receiver: CachedDevice, imports: List<SecureShareImportMetadata>) {
        // Returns before touching the gate, so a missing session leaves sendGate free and the UI
        // unchanged.
        val token = tokenStore.validSession() ?: return
        // The check and the set happen under one lock, so only the first caller proceeds while
        // inFlight is true.
        synchronized(sendGate) {
            if (sendGate.inFlight) return
            sendGate.inFlight = true
        }
        // Devices without a name are shown by their id, matching the sort key used for the target
        // list.
        val label = receiver.deviceName ?: receiver.deviceId
        uiState = SendingState(targetName = label)
        val deleteImport: (SecureShareImportMetadata) -> Unit = secureShareImportStore::removeExistingImport
        // Sent imports are deleted one by one. A failing delete never stops the loop, and the
        // cleanup failure is reported once.
        val sendJob = TransferJob()
        // The handler is set before the coroutine is launched, so it is in place when the job
        // starts.
        sendJob.handler = deleteImport
        // Runs in lifecycleScope, so the work is cancelled if the activity is destroyed.
        lifecycleScope.launch {
            ShareImportLambda(receiver, this@ShareReceiverActivity, sendJob, imports, token)(null)
        }
    }

    suspend fun loadTargets(inputs: List<ShareInput>, reviewImportIds: List<String>) {
        @Suppress("UNCHECKED_CAST")
        val result = withContext(Dispatchers.IO, ShareImportLambda(inputs, this, reviewImportIds))
            as Result<Pair<List<SecureShareImportMetadata>, TargetChoice>>
        // A failed result shows share_secure_failed; a success with NoTargets shows
        // share_no_targets; ChooseFromTargets opens the choice with no device selected yet.
        if (result.exceptionOrNull() != null) {
            uiState = ErrorState(getString(R.string.share_secure_failed))
        } else {
            val (items, choice) = result.getOrThrow()
            if (choice == NoTargets) {
                uiState = ErrorState(getString(R.string.share_no_targets))
            } else {
                // Any other TargetChoice subtype makes this method throw instead of updating
                // uiState.
                if (choice !is ChooseFromTargets) throw NoWhenBranchMatchedException()
                uiState = ChooseTarget(null, choice.targets, items)
            }
        }
    }

    suspend fun importSharedInputs(
        inputs: List<ShareInput>,
        targetImportIds: List<String>,
    ): Result<Pair<List<SecureShareImportMetadata>, TargetChoice>> {
        // Every exception inside, including the require below, becomes a failed Result instead of
        // propagating.
        return runCatching {
            // With two or more inputs, each item is stored as a file; for example, text plus one
            // image gives two imports, the text saved as "Shared text.txt". A single text is
            // stored as Text, and a single URI goes through importFromUri.
            val includePrefix = inputs.size > 1
            val imports =
                if (inputs.isNotEmpty()) {
                    inputs.map { input ->
                        when (input) {
                            is TextInput ->
                                if (includePrefix) {
                                    secureShareImportStore.storeImport(
                                        ByteStreamSupplier(input.value.toByteArray(StandardCharsets.UTF_8), 0) as () -> java.io.InputStream?,
                                        ClipboardItemType.File,
                                        "Shared text.txt",
                                    )
                                } else {
                                    secureShareImportStore.storeImport(
                                        ByteStreamSupplier(input.value.toByteArray(StandardCharsets.UTF_8), 1) as () -> java.io.InputStream?,
                                        ClipboardItemType.Text,
                                        null,
                                    )
                                }
                            is UriInput ->
                                if (includePrefix) {
                                    secureShareImportStore.importAsFile(contentResolver, input.uri)
                                } else {
                                    secureShareImportStore.importFromUri(contentResolver, input.uri)
                                }
                        }
                    }
                } else {
                    // Reached only when nothing was shared; the ids come from a review intent.
                    secureShareImportStore.findImportsByIds(targetImportIds).also {
                        // For example, ids [a, a, b] need exactly 2 imports back; if b is no
                        // longer stored, only 1 comes back and the whole result fails.
                        require(it.size == targetImportIds.distinct().size)
                    }
                }
            // Devices are read after the refresh call, and revoked devices and the current device
            // are filtered out.
            deviceRepository.refreshCurrentDevices()
            val displayableDevices = filterAndSortDevices(deviceRepository.devices.value)
            val choice =
                if (displayableDevices.isEmpty()) {
                    NoTargets
                } else {
                    ChooseFromTargets(displayableDevices)
                }
            imports to choice
        }
    }

    /** The user's other devices that are not revoked, by name. */
    private fun filterAndSortDevices(devices: List<CachedDevice>): List<CachedDevice> =
        devices.filter { !it.isRevoked && !it.isCurrentDevice }.sortedBy { it.deviceName ?: it.deviceId }

    private fun sharedInputs(intent: Intent?): List<ShareInput> {
        // Blank text is dropped. Text is read whatever the action, and comes before any URIs in
        // the result.
        val text = intent?.getStringExtra(Intent.EXTRA_TEXT)?.takeIf { it.isNotBlank() }?.let(::TextInput)
        val uris = sharedUris(intent).map(::UriInput)
        return listOfNotNull(text) + uris
    }

    private fun sharedUris(intent: Intent?): List<Uri> {
        // Only SEND and SEND_MULTIPLE intents can contribute URIs; other actions, including the
        // review action, give none.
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
        // Senders may also put URIs in ClipData, so its items are collected as well; items without
        // a URI are skipped.
        val clipUris = intent.clipData?.let { clip ->
            val out = ArrayList<Uri>()
            var index = 0
            while (index < clip.itemCount) {
                clip.getItemAt(index).uri?.let(out::add)
                index++
            }
            out
        } ?: emptyList()
        return (streamUris + clipUris).filter { it.scheme.equals("content", ignoreCase = true) }.distinct()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Checked before the intent is read, so without a session nothing shared is touched.
        if (tokenStore.hasSession.not()) {
            Toast.makeText(this, R.string.share_set_up_first, Toast.LENGTH_SHORT).show()
            finish(); return
        }
        val inputs = sharedInputs(intent)
        val reviewImportIds = secureShareReviewImportIds(intent)
        // Shared inputs take priority; for example, a send with three URIs gives 3, and only an
        // intent with no shared input uses the review id count.
        val count = if (inputs.size > 0) inputs.size else reviewImportIds.size
        if (count == 0) {
            Toast.makeText(this, R.string.share_nothing, Toast.LENGTH_SHORT).show()
            finish(); return
        }

        // The content is set before the load starts, so the first frame renders the initial
        // IdleState.
        setContent { ShareReceiverContent(this, count, 1).invoke(currentComposer, 0) }
        // The first commit's BackgroundTaskLambda case 11 loads the targets.
        lifecycleScope.launch { app.async.BackgroundTaskLambda(11, this@ShareReceiverActivity, inputs, reviewImportIds).invokeSuspend(null) }
    }
}
