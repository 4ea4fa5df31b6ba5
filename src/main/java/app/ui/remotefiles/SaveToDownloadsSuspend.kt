/*
 * Takes the downloaded file, the auth session and a completion action as untyped arguments, cast
 * in that order. Work runs in sequence: session check, then the save or a Failure, then delivery
 * of that result through runWithSession with the same session.
 */
package app.ui.remotefiles

import android.os.Build
import app.auth.AuthSessionSnapshot
import app.ui.contacts.ContactActionLambda
import com.pritabex.app.data.model.BrowseEntry
import com.pritabex.app.data.repository.RemoteBrowseRepository
import com.pritabex.app.data.repository.Failure
import com.pritabex.app.data.repository.MediaStoreSaveLambda
import com.pritabex.app.data.repository.SaveResult
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Saves the downloaded file of [entry] to the Downloads collection (Android 10+ only)
 * and hands the result to the browse repository together with [state] and [callback].
 */
public class SaveToDownloadsSuspend(
    public val viewModel: RemoteFilesViewModel,
    public val entry: BrowseEntry,
    public val state: Function1<*, *>,
    public val callback: Function1<*, *>,
) : suspend (Any?, Any?, Any?) -> Any? {
    override suspend fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        val file = p1 as File
        val session = p2 as AuthSessionSnapshot
        val onDone = p3 as Function0<*>
        val browseRepository: RemoteBrowseRepository = viewModel.browseRepository
        val name: String = entry.name
        // Runs before any save, so if it throws nothing is written and no result is delivered.
        browseRepository.requireAuthSession(session)
        val result: Any? = if (Build.VERSION.SDK_INT < 29) {
            Failure("Saving to Downloads needs Android 10+")
        } else {
            // MediaStore writing moves to Dispatchers.IO so the caller's dispatcher is not
            // blocked.
            withContext(Dispatchers.IO, MediaStoreSaveLambda(browseRepository, name, session, file, null))
        }
        // Failure is cast to SaveResult here, so both branches must yield one.
        browseRepository.runWithSession(session, ContactActionLambda(result as SaveResult, state, callback, 12))
        return Unit
    }
}
