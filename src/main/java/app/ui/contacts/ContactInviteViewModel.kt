package app.ui.contacts

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.contacts.Contact
import app.contacts.ContactsSnapshot
import app.contacts.InviteFailure
import app.contacts.SharedFolder
import com.pritabex.app.data.api.dto.CreateContactInviteResponseDto
import com.pritabex.app.data.repository.ContactApiSuspendCall
import com.pritabex.app.data.repository.ContactInviteFailure
import com.pritabex.app.data.repository.ContactsRepository
import com.pritabex.app.data.repository.CreateInviteSuccess
import com.pritabex.app.data.repository.OfferButtonState
import com.pritabex.app.data.repository.SyncSuccess
import java.time.Instant
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import retrofit2.Response

/** Contacts screen: the snapshot, invites, nickname, remove/block with undo, shared folders. */
class ContactInviteViewModel(val contactRepository: ContactsRepository) : ViewModel() {
    val uiState = MutableStateFlow<ContactsUiState>(ContactsUiState.Loading)
    val errorState = MutableStateFlow<InviteFailure?>(null)
    private val createdInvite = MutableStateFlow<CreateContactInviteResponseDto?>(null)
    val resultState: StateFlow<CreateContactInviteResponseDto?> = createdInvite
    private val undoFlow = MutableSharedFlow<ContactUndoKey>(extraBufferCapacity = 8)
    val undoEvents: SharedFlow<ContactUndoKey> = undoFlow

    /** Removals and blocks shown as done but not yet sent, until their snackbar ends. */
    private val pending = LinkedHashSet<ContactUndoKey>()
    private var snapshot: ContactsSnapshot? = null

    init {
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            (uiState.value as? ContactsUiState.Loaded)?.let { uiState.value = it.copy(refreshing = true) }
            when (val result = contactRepository.refreshContacts(Instant.now().toString())) {
                // A fresh snapshot drops the failure shown before it.
                is SyncSuccess -> {
                    snapshot = result.snapshot
                    errorState.value = null
                }
                is OfferButtonState -> if (result.failure is InviteFailure.Unauthorized) {
                    snapshot = null
                    uiState.value = ContactsUiState.SignedOut
                    return@launch
                } else {
                    errorState.value = result.failure
                }
                // A newer refresh publishes; a stale fetch kept the cached snapshot.
                else -> Unit
            }
            snapshot = snapshot ?: contactRepository.currentAccountId()?.let { contactRepository.loadSnapshot(it) }
            publish()
        }
    }

    private fun publish() {
        val current = snapshot
        if (current == null) {
            if (uiState.value is ContactsUiState.Loaded) uiState.value = ContactsUiState.Loading
            return
        }
        val hidden = pending.mapTo(HashSet()) { it.contactUserId }
        uiState.value = ContactsUiState.Loaded(current.copy(contacts = current.contacts.filter { it.id !in hidden }), false)
    }

    fun createContactInvite() {
        viewModelScope.launch {
            errorState.value = null
            when (val created = contactRepository.createInvite()) {
                is CreateInviteSuccess -> createdInvite.value = created.invite
                is ContactInviteFailure -> handleResult(created.invite)
            }
        }
    }

    fun dismissCreatedInvite() {
        createdInvite.value = null
    }

    fun acceptContactInvite(code: String) {
        viewModelScope.launch {
            errorState.value = null
            if (!handleResult(contactRepository.resolveInvite(code))) refresh()
        }
    }

    fun saveNickname(contact: Contact, nickname: String) {
        accountAction { ContactApiSuspendCall(2, contactRepository, contact.id, nickname).call() as Response<*> }
    }

    fun removeContact(contact: Contact) = schedule(ContactUndoKey(contact.id, ContactAction.Remove))

    fun blockContact(contact: Contact) = schedule(ContactUndoKey(contact.id, ContactAction.Block))

    private fun schedule(key: ContactUndoKey) {
        pending.add(key)
        publish()
        undoFlow.tryEmit(key)
    }

    fun undoContactAction(key: ContactUndoKey) {
        if (pending.remove(key)) publish()
    }

    fun commitContactAction(key: ContactUndoKey) {
        if (!pending.remove(key)) return
        accountAction {
            if (key.kind == ContactAction.Remove) contactRepository.api.removeContact(key.contactUserId)
            else contactRepository.api.blockContact(key.contactUserId)
        }
    }

    fun flushPendingContactActions() {
        pending.toList().forEach(::commitContactAction)
    }

    fun acceptSharedFolder(folder: SharedFolder) = accountAction {
        contactRepository.api.acceptFolderMembership(folder.folderId, contactRepository.currentAccountId().orEmpty())
    }

    fun declineSharedFolder(folder: SharedFolder) = accountAction {
        contactRepository.api.declineFolderMembership(folder.folderId, contactRepository.currentAccountId().orEmpty())
    }

    private fun accountAction(block: suspend () -> Response<*>) {
        viewModelScope.launch {
            if (!handleResult(contactRepository.runAccountAction(block))) refresh()
        }
    }

    /** Shows a failure (sign-out for Unauthorized); returns false when there was none. */
    fun handleResult(failure: InviteFailure?): Boolean {
        when (failure) {
            null -> return false
            InviteFailure.Unauthorized -> uiState.value = ContactsUiState.SignedOut
            else -> errorState.value = failure
        }
        return true
    }
}
