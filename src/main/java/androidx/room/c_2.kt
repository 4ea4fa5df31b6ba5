package androidx.room

import app.clipboard.ClipboardLoad
import app.clipboard.ClipboardViewModel
import app.clipboard.RecentLoad
import com.pritabex.app.data.model.ContactClipboardOfferPageResponse
import com.pritabex.app.data.repository.ServiceSuccess
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * The clipboard screen's snapshot for [request] (SessionSuspendLambda runs it on IO): the recent
 * history, the own devices, the contacts and the contacts' offers with the ids of those copied here
 * whose receipt is still due or whose copy has an unknown end. Offers that fail to load stay null.
 */
internal class c_2(
    private val viewModel: ClipboardViewModel,
    private val request: RecentLoad,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        val owner = request.owner
        val history = viewModel.clipboardRepository.loadRecentStrict(10, owner)
        viewModel.deviceRepository.refreshCurrentDevices()
        val devices = viewModel.deviceRepository.devices.value
        viewModel.contactRepository.refreshContacts()
        val contacts = viewModel.contactRepository.observeContacts()
        val page = viewModel.contactClipboardSecurity.loadAllOffers(true, 20)
        val offers = (page as? ServiceSuccess<*>)?.let { (it.value as ContactClipboardOfferPageResponse).items.orEmpty() }
        val waiting = offers.orEmpty().filter { it.state == "pending" }
        return ClipboardLoad(
            history = history,
            devices = devices,
            currentDeviceId = owner.device,
            contacts = contacts,
            contactOffers = offers,
            pendingContactAckOfferIds = viewModel.contactClipboardTransfer.collectApplied(waiting),
            contactApplyUnknownOfferIds = viewModel.contactClipboardTransfer.collectWritten(waiting),
        )
    }
}
