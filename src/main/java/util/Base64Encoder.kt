package util

import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

object Base64Encoder {
    /** A notification id that stays the same for one namespace and id, across processes. */
    fun stableId(namespace: String, id: String): Int = "$namespace:$id".hashCode()

    /**
     * The share-link picker selection left once [selection] closes (the link dialog's dismiss,
     * `RefreshSettingsLambda`): none while [selection] is still the current one, else [current], so
     * a stale dialog never clears a newer pick.
     */
    @JvmStatic
    @JvmName("merge")
    internal fun merge(selection: app.ui.files.ShareLinkPickerSelection, current: app.ui.files.ShareLinkPickerSelection?): app.ui.files.ShareLinkPickerSelection? =
        if (current == selection) null else current

    /**
     * The transaction lambda of [app.data.dao.OutboxDaoImpl.requestBatchCancellation] (`a_2` kind 1):
     * runs the DAO's own rule on [continuation], the caller's transaction coroutine.
     */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun saveEntry(
        dao: app.data.dao.OutboxDaoImpl,
        bundleId: String?,
        staleError: String?,
        receiveChannel: List<*>?,
        block: kotlin.jvm.functions.Function0<*>?,
        continuation: kotlin.coroutines.Continuation<*>,
    ): Any? {
        val body: suspend () -> Boolean = {
            dao.requestBatchCancellationBody(bundleId!!, staleError!!, receiveChannel as List<String>, block as () -> Unit)
        }
        return body.startCoroutineUninterceptedOrReturn(continuation as kotlin.coroutines.Continuation<Boolean>)
    }

    /**
     * The transaction lambda of [app.data.dao.OutboxDaoImpl.restartRejectedBatch] (`a_2` kind 2):
     * runs the DAO's own rule on [continuation], the caller's transaction coroutine.
     */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun saveEntries(
        dao: app.data.dao.OutboxDaoImpl,
        bundleId: String?,
        ids: List<*>?,
        runningState: List<*>?,
        block: kotlin.jvm.functions.Function0<*>?,
        continuation: kotlin.coroutines.Continuation<*>,
    ): Any? {
        val body: suspend () -> Boolean = {
            dao.restartRejectedBatchBody(bundleId!!, ids as List<String>, runningState as List<String>, block as () -> Unit)
        }
        return body.startCoroutineUninterceptedOrReturn(continuation as kotlin.coroutines.Continuation<Boolean>)
    }

    /**
     * A share-link pick is still good when its episode was started for [account] under the
     * session [generation] that holds now (`a_2` kind 4).
     */
    @JvmStatic
    internal fun isEpisodeValid(episode: app.ui.files.ShareLinkPickerEpisode, account: app.auth.Account?, generation: Long): Boolean =
        episode.owner == account && episode.generation == generation

    /**
     * The item of [items] that [selection] picks ([keyOf] gives an item's id), while the selection
     * is [account]'s and was made under the session [generation] that holds now (`a_2` F); else none.
     */
    @JvmStatic
    internal fun selectedItem(selection: app.ui.files.FilesSelection?, account: app.auth.Account?, generation: Long, items: List<*>, keyOf: (Any?) -> Any?): Any? =
        if (selection == null || selection.owner != account || selection.generation != generation) null
        else items.firstOrNull { keyOf(it) == selection.id }
}
