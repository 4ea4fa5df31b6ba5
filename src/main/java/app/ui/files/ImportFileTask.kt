/*
 * Imports a file by passing its stream, name, MIME type and target account to the repository's
 * devices2, with the URI string as the source and a mode-0 ProgressUpdater bound to the shared
 * lease reference as the callback. ImportFileTask captures the same arguments so the import can
 * run later as a no-argument suspend task.
 */
package app.ui.files

import app.auth.Account
import android.content.Context
import android.net.Uri
import app.transfer.ForegroundTransferLease
import java.io.InputStream
import kotlin.jvm.internal.Ref

/**
 * The URI reaches the repository only in its string form; nothing here closes the stream.
 */
internal suspend fun importFileTask(
    viewModel: FilesViewModel,
    uri: Uri,
    stream: InputStream,
    fileName: String,
    mimeType: String,
    sink: Account,
    resultRef: Ref.ObjectRef<ForegroundTransferLease?>,
    context: Context
) = viewModel.fileRepository.devices2(
    inputStream = stream,
    fileName = fileName,
    source = uri.toString(),
    mimeType = mimeType,
    sink = sink,
    callback = AccountDeduplicatorImpl(resultRef, context, viewModel, 0),
)

/** The foreground lease's progress update that [importFileTask] hands the import (mode 0). */
internal typealias AccountDeduplicatorImpl = ProgressUpdater

/** [importFileTask] as the task ImportFileLambda runs inside the foreground lease. */
internal class ImportFileTask(
    private val viewModel: FilesViewModel,
    private val uri: Uri,
    private val stream: InputStream,
    private val fileName: String,
    private val mimeType: String,
    private val sink: Account,
    private val resultRef: Ref.ObjectRef<ForegroundTransferLease?>,
    private val context: Context,
) : suspend () -> Result<Any?> {
    override suspend fun invoke(): Result<Any?> =
        importFileTask(viewModel, uri, stream, fileName, mimeType, sink, resultRef, context)
}
