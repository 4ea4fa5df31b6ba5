/*
 * Stages files shared into the app for sending to one device. It first requires an identity for
 * the session and looks up the device by deviceId in recentFlow. A single URI is then imported
 * through FileImportCoroutine on the IO dispatcher, while several URIs become StagedFile entries
 * for one batch staging run. Outcomes travel back through the displayName and stagingState holders
 * and, for batches, through a success or failure lambda launched on the action scope.
 */
package app.ui.files

import android.content.Context
import android.content.Intent
import android.net.Uri
import app.auth.Account
import app.auth.AuthSessionSnapshot
import com.pritabex.app.data.repository.ContentStreamSupplier
import com.pritabex.app.data.repository.DownloadTarget
import com.pritabex.app.data.repository.StagedFile
import app.ui.contacts.ContactActionLambda
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class StageSharedFiles(private val viewModel: FilesViewModel, private val session: Account, private val context: Context, private val uris: List<Uri>, private val stagingState: Ref.ObjectRef<DownloadTarget>, private val deviceId: String, private val scope: CoroutineScope, private val displayName: Ref.ObjectRef<String>, private val callbacks: ContactHolder, private val authSession: AuthSessionSnapshot) {
    suspend operator fun invoke() {
        viewModel.tokenStore.requireIdentity(session)
        // device is null when no recent entry matches deviceId; the batch path then passes a null
        // device name.
        val device = viewModel.recentFlow.value.firstOrNull { it.deviceId == deviceId }
        val contentResolver = context.contentResolver
        // A single file is imported directly; several files are staged as one batch.
        if (uris.size <= 1) {
            // single() needs exactly one element, so callers must pass at least one URI; an empty
            // list also reaches this branch.
            val u = uris.single()
            val uri = u
            // A failed persistable read grant, such as a SecurityException, is swallowed and the
            // import still runs.
            runCatching { contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
            val name = viewModel.resolveDisplayName(context, u) ?: "file"
            displayName.element = name
            val scopeLambda: suspend CoroutineScope.() -> Unit = FileImportCoroutine(
                viewModel,
                session,
                contentResolver,
                u,
                stagingState,
                context,
                authSession,
                name,
                deviceId,
                device,
                callbacks
            )
            // Suspends until the import finishes; the return keeps the batch path from running.
            withContext(Dispatchers.IO, scopeLambda)
            return
        }
        val items = ArrayList<StagedFile>(uris.size)
        for (u in uris) {
            runCatching { contentResolver.takePersistableUriPermission(u, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
            items.add(StagedFile(displayName = viewModel.resolveDisplayName(context, u) ?: "file", contentUri = u.toString(), openStream = ContentStreamSupplier(contentResolver, u, 3)))
        }
        // stagingState becomes Staging before the batch runs; on failure the error lambda also
        // receives this holder.
        stagingState.element = DownloadTarget.Staging
        val result = viewModel.batchRepository.runBatchStaging(items, deviceId, device?.deviceName, session)
        // On success, SendTransferLambda receives the URIs; on failure, ContactActionLambda
        // receives the error and stagingState.
        viewModel.launchAction(callbacks.actionScope, result.fold(onSuccess = { _ -> SendTransferLambda(0, viewModel, uris) }, onFailure = { err -> ContactActionLambda(viewModel, err, stagingState, 7) }))
    }
}
