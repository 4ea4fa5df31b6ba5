/*
 * Packs up to six captured values into one function object whose invoke picks a behavior by kind.
 * Kinds 0 and 1 forward the values, plus the argument as a continuation, to
 * ClipboardSupport.replaceContactSnapshot and Base64Encoder.syncSet. Kind 2 returns a prepared
 * device grant, reusing the one in a DeviceGrantStore or creating and saving one. Any other kind
 * fills a LazyListScope with the contacts screen rows. Each branch casts the fields to its own
 * types, so the constructor arguments must match the kind.
 */
package app.data.dao

import app.trust.DeviceGrantStore
import app.ui.contacts.ContactsListLabels as ComposableSingletons
import app.ui.contacts.ContentState
import app.ui.contacts.ContactListItemRow
import app.ui.contacts.SearchFieldItem
import app.ui.contacts.LazyItemRenderer
import app.transfer.ListItemGetter
import app.transfer.DeviceListItemContent
import app.ui.components.StateUpdater
import app.data.contacts.ContactsSnapshot
import app.data.support.ClipboardSupport
import app.data.sync.Base64Encoder
import com.pritabex.app.data.clipboard.ContactClipboardLocalKeySet
import com.pritabex.app.data.clipboard.PreparedContactDeviceGrant
import com.pritabex.app.data.db.ContactSnapshotMeta
import com.pritabex.app.data.model.ContactClipboardKeySetResponse
import com.pritabex.app.data.model.PendingJoinRequest
import com.pritabex.app.data.repository.RelayScope
import com.pritabex.app.data.repository.DeclineAction
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.composableLambdaInstance
import kotlin.coroutines.Continuation
import kotlin.text.isBlank

/**
 * Both the argument and the return value of invoke change meaning with kind: a continuation for 0
 * and 1, a DeviceGrantStore for 2, and a LazyListScope for anything else.
 */
class ContactGrantLambda : (Any?) -> Any? {
    val kind: Int
    val receiver: Any?
    val first: Any?
    val second: Any?
    val key: Any?
    val third: Any?
    val last: Any?

    constructor(scope: RelayScope, response: ContactClipboardKeySetResponse, localKeys: ContactClipboardLocalKeySet, key: String, payload: ByteArray, request: PendingJoinRequest) {
        // Always the grant branch; each parameter lands in the slot that branch 2 reads back, such
        // as the key string in key and the payload in third.
        this.kind = 2
        this.receiver = scope
        this.first = response
        this.second = localKeys
        this.key = key
        this.third = payload
        this.last = request
    }

    /**
     * The caller picks kind and must pass values whose runtime types match that branch's casts,
     * otherwise invoke throws ClassCastException.
     */
    constructor(receiver: Any?, key: Any?, first: Any?, second: Any?, third: Any?, last: Any?, kind: Int) {
        this.kind = kind
        this.receiver = receiver
        this.key = key
        this.first = first
        this.second = second
        this.third = third
        this.last = last
    }

    override fun invoke(arg: Any?): Any? {
        return when (kind) {
            0 -> {
                // Returns replaceContactSnapshot's result unchanged; branch 1 does the same with
                // syncSet, where last is a callback rather than metadata.
                ClipboardSupport.replaceContactSnapshot(
                    receiver as ContactsComposables,
                    key as String,
                    first as List<*>,
                    second as List<*>,
                    third as List<*>,
                    last as ContactSnapshotMeta,
                    arg as Continuation<Any?>
                )
            }
            1 -> {
                Base64Encoder.syncSet(
                    receiver as AppDatabaseHolder,
                    key as String,
                    first as List<*>,
                    second as List<*>,
                    third as List<*>,
                    last as () -> Unit,
                    arg as Continuation<Any?>
                )
            }
            2 -> {
                val scope = receiver as RelayScope
                val response = first as ContactClipboardKeySetResponse
                val localKeys = second as ContactClipboardLocalKeySet
                val grantKey = key as String
                val payload = third as ByteArray
                val request = last as PendingJoinRequest
                val contactGrantStore = arg as DeviceGrantStore

                // Constructed on every call but invoked only when the store holds no grant.
                val create = DeclineAction(scope, response, localKeys, grantKey, payload, request, 0)
                // Reuse the stored grant, otherwise create, validate and persist a new one
                var grant: PreparedContactDeviceGrant? = contactGrantStore.readGrant()
                if (grant == null) {
                    grant = create.invoke() as PreparedContactDeviceGrant
                    // Validation runs before commitState, so a new grant is checked before its
                    // JSON is written.
                    grant.validate()
                    contactGrantStore.commitState(contactGrantStore.gson.toJson(grant))
                }
                // The branch yields either the stored grant or the newly created one.
                grant
            }
            else -> {
                val contentState = receiver as ContentState
                val contactsSnapshot = key as ContactsSnapshot
                val firstCallback = first as (Any?) -> Unit
                val secondCallback = second as (Any?) -> Unit
                val queryState = third as MutableState<String>
                val selectionState = last as MutableState<String>
                val lazyListScope = arg as LazyListScope

                // Both state values are read once here, so every row built below sees the same
                // query and selection.
                val query = queryState.value
                val onQueryChange = StateUpdater(queryState, 1)
                val selection = selectionState.value
                val onSelectionChange = StateUpdater(selectionState, 2)

                if (contentState.refreshing) {
                    lazyListScope.item(content = ComposableSingletons.composableLambda11)
                }
                // The search field is always added, after the refresh row if there is one, so it
                // stays above every section.
                lazyListScope.item(
                    content = composableLambdaInstance(-2004435102,
                        true, SearchFieldItem(query, onQueryChange)
                    )
                )
                val noContacts = contactsSnapshot.isEmpty()
                val myContacts = contactsSnapshot.myContacts
                val websiteContacts = contactsSnapshot.websiteContacts
                val discoveredByRelay = contactsSnapshot.discoveredByRelay
                val devices = contactsSnapshot.devices

                // Example: an empty snapshot with query "ab" adds composableLambda15 below the
                // search field, while a whitespace-only query such as "  " counts as blank and
                // adds nothing.
                if (noContacts) {
                    if (query.isBlank().not()) {
                        lazyListScope.item(content = ComposableSingletons.composableLambda15)
                    }
                }

                // Sections follow a fixed order (devices, discoveredByRelay, websiteContacts,
                // myContacts), and each gets its header and rows only when its list is non-empty.
                if (devices.isEmpty().not()) {
                    lazyListScope.item(content = ComposableSingletons.composableLambda16)
                    // items gets the row count, a null key so rows are keyed by position, a
                    // ListItemGetter as content type, and the row content; device rows also get
                    // the selection and its updater.
                    lazyListScope.items((devices.size), null, ListItemGetter(devices, 3), composableLambdaInstance(802480018, true, DeviceListItemContent(devices, selection, onSelectionChange)))
                }
                if (discoveredByRelay.isEmpty().not()) {
                    lazyListScope.item(content = ComposableSingletons.composableLambda17)
                    lazyListScope.items((discoveredByRelay.size), null, ListItemGetter(discoveredByRelay, 4),
                        composableLambdaInstance(802480018, true, ContactListItemRow(discoveredByRelay, 1))
                    )
                }
                if (websiteContacts.isEmpty().not()) {
                    lazyListScope.item(content = ComposableSingletons.composableLambda18)
                    lazyListScope.items((websiteContacts.size), null, ListItemGetter(websiteContacts, 1),
                        composableLambdaInstance(802480018, true,
                            ContactListItemRow(websiteContacts, 0)))
                }
                // Only this section receives the two captured callbacks, through LazyItemRenderer.
                if (myContacts.isEmpty().not()) {
                    lazyListScope.item(content = ComposableSingletons.composableLambda19)
                    lazyListScope.items((myContacts.size), null, ListItemGetter(myContacts, 2),
                        composableLambdaInstance(802480018, true,
                            LazyItemRenderer(myContacts, firstCallback, secondCallback, 0)))
                }
                Unit
            }
        }
    }
}
