package app.ui.contacts

import app.ui.files.FilesViewModel
import com.pritabex.app.data.repository.BrowseSuccess
import com.pritabex.app.data.repository.DownloadTarget
import com.pritabex.app.data.repository.Failure
import kotlin.jvm.internal.Ref

/**
 * Steps run with a checked session (RemoteBrowseRepository.runWithSession) or a current request:
 * - kind 6 reports a failed foreground send (ForegroundSendJob) and kind 7 a failed multi-file import ([second], a Throwable) on the Files tab ([first]) at
 *   the step it reached ([third], a Ref of the DownloadTarget);
 * - kind 11 ends a remote download ([first], a Function0) and hands the file ([third]) to [second];
 * - kind 12 hands a save's result to [second] (the saved location) or its failure's message to [third].
 */
class ContactActionLambda(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val kind: Int,
) : () -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        when (kind) {
            6, 7 -> (first as FilesViewModel).reportSendFailure(second as Throwable, (third as Ref.ObjectRef<DownloadTarget?>).element, null)
            11 -> {
                (first as () -> Any?)()
                (second as (Any?) -> Any?)(third)
            }
            12 -> when (val result = first) {
                is BrowseSuccess<*> -> (second as (Any?) -> Any?)(result.value)
                else -> (third as (Any?) -> Any?)((result as Failure).message)
            }
            else -> throw IllegalArgumentException("ContactActionLambda kind $kind")
        }
    }
}
