package app.ui.remotefiles

import app.auth.AuthSessionSnapshot
import app.ui.contacts.ContactActionLambda
import java.io.File

/**
 * Hands the downloaded file, the completion action and [callback] to the browse repository,
 * to be run with the given session.
 */
public class FileDownloadSuspend(
    public val viewModel: RemoteFilesViewModel,
    public val callback: Function1<*, *>,
) : suspend (Any?, Any?, Any?) -> Any? {
    constructor(viewModel: RemoteFilesViewModel, callback: Function1<*, *>, continuation: kotlin.coroutines.Continuation<*>?) :
        this(viewModel, callback)

    override suspend fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        val file = p1 as File
        val session = p2 as AuthSessionSnapshot
        val onDone = p3 as Function0<*>
        // The file, session and completion action go to runWithSession with this session. The call
        // itself always returns Unit.
        viewModel.browseRepository.runWithSession(session, ContactActionLambda(onDone, callback, file, 11))
        return Unit
    }
}
