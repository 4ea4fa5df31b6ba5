package app.ui.contacts

import com.pritabex.app.data.repository.BrowseSuccess
import com.pritabex.app.data.repository.Failure

/**
 * Steps run with a checked session (RemoteBrowseRepository.runWithSession):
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
