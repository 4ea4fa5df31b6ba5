package app.ui.files

import app.auth.Account
import android.content.Context
import android.net.Uri
import java.io.InputStream
import kotlin.jvm.internal.Ref

/**
 * The Uri is passed on only as its string form. resultRef and context go to the callback, which is
 * built with mode 0.
 */
internal suspend fun importFileTask(
    viewModel: FilesViewModel,
    uri: Uri,
    stream: InputStream,
    fileName: String,
    mimeType: String,
    sink: Account,
    resultRef: Ref.ObjectRef<Any?>,
    context: Context
) = viewModel.fileRepository.devices2(
    inputStream = stream,
    fileName = fileName,
    source = uri.toString(),
    mimeType = mimeType,
    sink = sink,
    callback = AccountDeduplicatorImpl(resultRef, context, viewModel, 0),
)
