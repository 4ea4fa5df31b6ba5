package app.ui.contacts

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.contacts.Contact
import app.contacts.ContactsSnapshot
import app.contacts.InviteFailure
import app.contacts.SharedFolder
import app.trust.ClipboardKeysetStore
import com.pritabex.app.data.api.dto.CreateContactInviteResponseDto
import com.pritabex.app.data.repository.ContactsRepository
import com.pritabex.app.data.repository.OfferButtonState
import com.pritabex.app.data.repository.RepositoryLoading
import com.pritabex.app.data.repository.SyncSuccess
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** The name the contacts model's pieces give this view model. */
typealias ContactsViewModel = ContactInviteViewModel

/**
 * Contacts screen: the snapshot through [StateReducer], invites, nickname, remove/block with undo
 * (pending commits in [keysetStore]), shared folders.
 */
class ContactInviteViewModel(val contactRepository: ContactsRepository) : ViewModel() {
    val repository: ContactsRepository get() = contactRepository
    val uiState = MutableStateFlow<ContactsUiState>(IdleState)
    val errorState = MutableStateFlow<InviteFailure?>(null)
    val createdInvite = MutableStateFlow<CreateContactInviteResponseDto?>(null)
    val resultState: StateFlow<CreateContactInviteResponseDto?> = createdInvite

    /** Removals and blocks shown as done but not yet sent, until their snackbar ends. */
    val keysetStore = ClipboardKeysetStore { hidden -> publish(hidden) }

    /** The store whose held keys the screen's undo snackbars show, one per key ([app.ui.files.UndoSnackbarEffect]). */
    val undoEvents: ClipboardKeysetStore get() = keysetStore
    private var snapshot: ContactsSnapshot? = null
    private var retryToken = 0L

    init {
        viewModelScope.launch {
            dispatch(ClipboardFlowAction(contactRepository.currentAccountId()?.let { contactRepository.loadSnapshot(it) }))
            load()
        }
    }

    private fun dispatch(event: JoinUiState) {
        if (event is RefreshSucceeded) snapshot = event.snapshot
        uiState.value = StateReducer.reduce(uiState.value, if (event is RefreshSucceeded) RefreshSucceeded(visible(event.snapshot)) else event)
    }

    /** The snapshot without the contacts whose removal or block waits out its undo. */
    @Suppress("UNCHECKED_CAST")
    private fun visible(current: ContactsSnapshot, hidden: Set<Any> = (keysetStore.scopeState as StateFlow<Set<Any>>).value): ContactsSnapshot {
        val ids = hidden.mapNotNullTo(HashSet()) { (it as? ContactUndoKey)?.contactUserId }
        return current.copy(contacts = current.contacts.filter { it.id !in ids })
    }

    private fun publish(hidden: Set<Any>) {
        val current = snapshot ?: return
        when (val state = uiState.value) {
            is Content -> uiState.value = state.copy(snapshot = visible(current, hidden))
            is ActionFailed -> uiState.value = state.copy(previousContent = visible(current, hidden))
            else -> Unit
        }
    }

    fun refresh() = launchObserver()

    /** The generations of [refreshContacts]. */
    internal val loadRequests = ContactsLoadRequests()

    /**
     * [current] after a [refreshContacts] stage, through [StateReducer]: a loaded snapshot shows
     * without the contacts waiting out their undo and drops the failure line; a failure other than
     * signed-out shows on it.
     */
    internal fun withLoadState(current: ContactsUiState, load: ContactsLoadState): ContactsUiState {
        val event = when (load) {
            ContactsLoading -> ContactsEmptyState
            is ContactsLoaded -> {
                snapshot = load.snapshot
                errorState.value = null
                RefreshSucceeded(visible(load.snapshot))
            }
            is ContactsLoadFailed -> {
                if (load.failure !is InviteFailure.Unauthorized) errorState.value = load.failure
                RefreshFailed(load.failure)
            }
            ContactsUnavailable -> RefreshFailed(InviteFailure.NetworkError)
        }
        return StateReducer.reduce(current, event)
    }

    /** Refreshes the snapshot; the reducer keeps the cached one (stale) when the refresh fails. */
    fun launchObserver() {
        viewModelScope.launch { load() }
    }

    /** The number of the tab's newest [load]. */
    private var loadGeneration = 0L

    private suspend fun load() {
        val generation = ++loadGeneration
        dispatch(ContactsEmptyState)
        when (val result = contactRepository.refreshContacts(Instant.now().toString())) {
            is SyncSuccess -> {
                // A fresh snapshot drops the failure shown before it.
                errorState.value = null
                dispatch(RefreshSucceeded(result.snapshot))
            }
            is OfferButtonState -> {
                if (result.failure !is InviteFailure.Unauthorized) errorState.value = result.failure
                dispatch(RefreshFailed(result.failure))
            }
            // A newer refresh started meanwhile and this result was dropped. When no newer load of the
            // tab's own runs (the other refresh was e.g. SyncWorker's), the tab refreshes again, so the
            // newest snapshot reaches it; otherwise that load brings it, so the tab's loads don't restart
            // each other without end.
            RepositoryLoading -> if (generation == loadGeneration) load()
            // The fetched snapshot was older than the cached one, which was kept.
            else -> dispatch(RefreshStopped)
        }
    }

    fun createContactInvite() = createInvite()

    fun dismissCreatedInvite() {
        createdInvite.value = null
    }

    fun acceptContactInvite(code: String) = addContact(code)

    fun saveNickname(contact: Contact, nickname: String) {
        // The first commit's BackgroundTaskLambda case 17 saves it, then reloads or shows the failure.
        viewModelScope.launch { app.async.BackgroundTaskLambda(17, this@ContactInviteViewModel, contact.id, nickname).invokeSuspend(null) }
    }

    fun removeContact(contact: Contact) =
        pendingActions.schedule(ContactUndoKey(contact.id, ContactAction.Remove), ContactActionTask(this, contact.id, null, 1))

    fun blockContact(contact: Contact) =
        pendingActions.schedule(ContactUndoKey(contact.id, ContactAction.Block), ContactActionTask(this, contact.id, null, 0))

    fun undoContactAction(key: ContactUndoKey) = keysetStore.unregisterCommitter(key)

    fun commitContactAction(key: ContactUndoKey) {
        viewModelScope.launch { submitEvent(key) }
    }

    fun flushPendingContactActions() = notifyKeysetCommitters()

    fun acceptSharedFolder(folder: SharedFolder) {
        viewModelScope.launch(block = FolderInviteTask(this, folder.folderId, null, 1))
    }

    fun declineSharedFolder(folder: SharedFolder) {
        viewModelScope.launch(block = FolderInviteTask(this, folder.folderId, null, 2))
    }

    /**
     * Shows a failure: Unauthorized signs the screen out, any other keeps the shown snapshot as
     * [ActionFailed]. Returns false when there was none.
     */
    fun handleFailure(failure: InviteFailure?): Boolean {
        when (failure) {
            null -> return false
            InviteFailure.Unauthorized -> uiState.value = JournalResult
            else -> {
                errorState.value = failure
                uiState.value.shownSnapshot?.let { uiState.value = ActionFailed(it, failure, ++retryToken) }
            }
        }
        return true
    }
}
