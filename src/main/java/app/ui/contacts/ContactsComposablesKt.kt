/*
 * Renders the contacts screen with Jetpack Compose from the state flows of ContactInviteViewModel.
 * ContactsScreen collects uiState, resultState and errorState, keeps its own state for the
 * accept-invite dialog, and sends each user action back to a view-model method. A loaded snapshot
 * goes to ContactsList, which filters it by a local search query and lays it out in titled
 * sections with a detail dialog for the selected contact. Undo snackbars come from the view
 * model's undoEvents through UndoSnackbarEffect. Smaller composables draw rows, dialogs and
 * centered messages, and describe and presenceLabel map failure and presence values to string
 * resources.
 */
package app.ui.contacts

import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import app.contacts.Contact
import app.contacts.ContactInvitation
import app.contacts.ContactPresence
import app.contacts.ContactsSnapshot
import app.contacts.InviteErrorReason
import app.contacts.InviteFailure
import app.contacts.SharedFolder
import app.ui.components.PritaBexHeaderScrollEdgeDivider
import app.ui.components.PritaBexPrimaryAction
import app.ui.components.PritaBexScreenHeader
import app.ui.files.UndoSnackbarEffect
import app.ui.theme.Spacing
import com.pritabex.app.R
import com.pritabex.app.data.api.dto.CreateContactInviteResponseDto

@OptIn(ExperimentalMaterial3Api::class)
@Composable
public fun ContactsScreen(viewModel: ContactInviteViewModel = hiltViewModel()) {
    // The State object is kept as well as its delegated value because CanScrollBackwardCondition
    // below takes the State itself, not a value captured at this recomposition.
    val uiStateState = viewModel.uiState.collectAsState<ContactsUiState>()
    val uiState by uiStateState
    // The created-invite dialog is shown for as long as this value is non-null, so the view model
    // decides when it closes.
    val resultState by viewModel.resultState.collectAsState<CreateContactInviteResponseDto?>()
    // The failure text is drawn under the action buttons independently of uiState, so an invite
    // failure can appear above a loaded list or above a message view.
    val errorState by viewModel.errorState.collectAsState<InviteFailure?>()
    
    val loaded = uiState as? Content
    // Only Content can report refreshing, so the other states never show the pull
    // indicator.
    val refreshing = loaded?.refreshing ?: false
    
    // The State holders are kept beside the delegated vars because InviteAcceptButtonContent
    // receives the holders themselves, so the confirm button works on the same code text and open
    // flag as this screen.
    val acceptOpenState = remember { mutableStateOf(false) }
    var acceptOpen by acceptOpenState
    // Closing the dialog only clears acceptOpen and nothing in this function resets the code, so
    // text typed earlier is still there when the dialog is reopened.
    val acceptCodeState = remember { mutableStateOf("") }
    var acceptCode by acceptCodeState
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    // remember keeps one SnackbarHostState across recompositions, so a snackbar that is showing or
    // queued is not lost when the screen redraws.
    val snackbar = remember { SnackbarHostState() }

    // Each undo event is labelled from its key and the current context; the view-model callbacks
    // are passed in the order undo, commit, flush, which UndoSnackbarEffect depends on for their
    // meaning.
    UndoSnackbarEffect(
        viewModel.undoEvents,
        snackbar,
        { key -> key.label(context) },
        stringResource(R.string.undo_action),
        viewModel::undoContactAction,
        viewModel::commitContactAction,
        viewModel::flushPendingContactActions
    )

    // Copy is the confirm button and leaves the dialog open; share is the dismiss button, sends
    // the join URL as text/plain through the system chooser with no title, and then calls
    // dismissCreatedInvite.
    resultState?.let { invite ->
        AlertDialog(
            onDismissRequest = viewModel::dismissCreatedInvite,
            confirmButton = {
                TextButton(onClick = { clipboard.setText(AnnotatedString(invite.joinUrl)) }) {
                    Text(stringResource(R.string.contacts_copy_invite))
                }
            },
            modifier = Modifier.testTag("contact-invite-created"),
            dismissButton = {
                TextButton(onClick = {
                    val send = Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, invite.joinUrl)
                    context.startActivity(Intent.createChooser(send, null))
                    viewModel.dismissCreatedInvite()
                }) {
                    Text(stringResource(R.string.contacts_share_invite))
                }
            },
            title = { Text(stringResource(R.string.contacts_invite_created)) },
            text = {
                Column {
                    // The body and the extra invite actions share one Column, so they stack
                    // vertically under the dialog title.
                    ContactInviteDialogBody(invite, clipboard)
                    InviteActions(invite, context, viewModel)
                }
            }
        )
    }

    // The accept dialog holds a single-line text field; tapping outside it or pressing cancel only
    // sets acceptOpen to false.
    if (acceptOpen) {
        AlertDialog(
            onDismissRequest = { acceptOpen = false },
            // A blank or whitespace-only code leaves the button disabled.
            confirmButton = InviteAcceptButtonContent(viewModel, acceptCodeState, acceptOpenState) as @Composable () -> Unit,
            dismissButton = {
                TextButton(onClick = { acceptOpen = false }) {
                    Text(stringResource(android.R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.contacts_accept_invite)) },
            text = {
                OutlinedTextField(
                    value = acceptCode,
                    onValueChange = { acceptCode = it },
                    singleLine = true
                )
            }
        )
    }

    // Header, action row, error text, scroll divider and refresh box are stacked top to bottom,
    // and the refresh box takes the remaining height.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        PritaBexScreenHeader(
            title = stringResource(R.string.contacts_title),
            modifier = Modifier.padding(horizontal = Spacing.medium, vertical = Spacing.small)
        )
        
        // Both invite buttons are right-aligned and shown whatever uiState is, so an invite can be
        // created or accepted even when the list failed to load or is still loading.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            // No local state changes here; the new invite arrives through resultState and opens
            // the dialog above.
            TextButton(onClick = viewModel::createContactInvite, modifier = Modifier.testTag("contacts-invite")) {
                Text(stringResource(R.string.contacts_invite_contact))
            }
            TextButton(onClick = { acceptOpen = true }, modifier = Modifier.testTag("contacts-accept-invite")) {
                Text(stringResource(R.string.contacts_accept_invite))
            }
        }

        errorState?.let { failure ->
            Text(
                text = describe(failure),
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.padding(horizontal = 16.dp)
            )
        }

        // listState is created outside the refresh box so the divider condition and ContactsList
        // read the same scroll position.
        val listState = rememberLazyListState()
        // The header divider shows once the loaded list has scrolled away from the top.
        @Suppress("UNCHECKED_CAST")
        val scrolled by remember { derivedStateOf(CanScrollBackwardCondition(listState, uiStateState, 0) as () -> Boolean) }
        
        // derivedStateOf changes scrolled only when the condition's result flips, so the divider
        // recomposes on that change and not on every scroll offset.
        PritaBexHeaderScrollEdgeDivider(scrolled, Modifier.testTag("contacts_header_scroll_edge"))
        
        // isRefreshing is true only for Content with its refreshing flag set; a pull and the Retry
        // button both call viewModel.refresh.
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = viewModel::refresh,
            modifier = Modifier.fillMaxSize()
        ) {
            // Idle, error and signed-out states show only a message. Content shows either the empty-state
            // actions or the list.
            when (val state = uiState) {
                // A failed refresh with no cached snapshot offers Retry.
                IdleState -> CenteredMessage(stringResource(R.string.contacts_loading))
                is ErrorWithoutCache -> CenteredMessage(stringResource(R.string.contacts_err_unavailable), onRetry = viewModel::refresh)
                // JournalResult and SignInViewModel are matched as single objects and both show
                // the signed-out message.
                JournalResult, SignInViewModel -> CenteredMessage(stringResource(R.string.contacts_err_signed_out))
                is Content, is ActionFailed -> {
                    // Content and ActionFailed are expected to carry shownSnapshot here; the !!
                    // throws NullPointerException if it is null.
                    val snapshot = state.shownSnapshot!!
                    // The empty state appears only when all four collections are empty; one
                    // pending invitation or shared folder is enough to show the list instead.
                    if (snapshot.contacts.isEmpty() && snapshot.incomingInvitations.isEmpty() &&
                        snapshot.outgoingInvitations.isEmpty() && snapshot.sharedFolders.isEmpty()
                    ) {
                        CenteredMessage(
                            stringResource(R.string.contacts_empty),
                            onInvite = viewModel::createContactInvite,
                            onAccept = { acceptOpen = true }
                        )
                    } else {
                        // The whole snapshot is passed on, and search filtering happens inside
                        // ContactsList.
                        ContactsList(
                            snapshot = snapshot,
                            listState = listState,
                            onDetailSave = viewModel::saveNickname,
                            onRemove = viewModel::removeContact,
                            onBlock = viewModel::blockContact,
                            onFolderAccept = viewModel::acceptSharedFolder,
                            onFolderDecline = viewModel::declineSharedFolder
                        )
                    }
                }
            }
            // The host sits inside the refresh box, aligned to its bottom center, so snackbars
            // overlay the content instead of taking layout space.
            SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
        }
    }
}

@Composable
private fun ContactsList(
    snapshot: ContactsSnapshot,
    listState: LazyListState,
    onDetailSave: (Contact, String) -> Unit,
    onRemove: (Contact) -> Unit,
    onBlock: (Contact) -> Unit,
    onFolderAccept: (SharedFolder) -> Unit,
    onFolderDecline: (SharedFolder) -> Unit
) {
    // Query and selection live only in this composable, so both reset when ContactsList leaves
    // composition, for example when the state switches to a message view.
    var query by remember { mutableStateOf("") }
    var selectedId by remember { mutableStateOf<String?>(null) }
    
    // The query is trimmed first, so a query made only of spaces counts as empty and the
    // unfiltered snapshot is used; "  ann " filters with "ann".
    val trimmed = query.trim()
    // Each section is filtered on its own fields with matchesQuery: contacts by title or
    // displayName, invitations by counterpart name or user id, folders by displayName. With "ann",
    // a contact titled "Joanna" and an invitation whose user id contains "ANN" both stay.
    val filtered = if (trimmed.isEmpty()) snapshot else snapshot.copy(
        contacts = snapshot.contacts.filter { it.title.matchesQuery(trimmed) || it.displayName.matchesQuery(trimmed) },
        incomingInvitations = snapshot.incomingInvitations.filter { it.counterpartDisplayName.matchesQuery(trimmed) || it.counterpartUserId.matchesQuery(trimmed) },
        outgoingInvitations = snapshot.outgoingInvitations.filter { it.counterpartDisplayName.matchesQuery(trimmed) || it.counterpartUserId.matchesQuery(trimmed) },
        sharedFolders = snapshot.sharedFolders.filter { it.displayName.matchesQuery(trimmed) }
    )

    // The selection is looked up in the unfiltered snapshot so a search does not close the dialog.
    val selected = selectedId?.let { id -> snapshot.contacts.firstOrNull { it.id == id } }
    // Remove and block clear selectedId before calling back, so the dialog closes first; saving a
    // nickname leaves it open.
    if (selected != null) {
        ContactDetailDialog(
            contact = selected,
            onDismiss = { selectedId = null },
            onSaveNickname = onDetailSave,
            onRemove = { contact ->
                selectedId = null
                onRemove(contact)
            },
            onBlock = { contact ->
                selectedId = null
                onBlock(contact)
            }
        )
    }

    // Sections are emitted in a fixed order, incoming invitations, outgoing invitations, contacts,
    // then shared folders, and a section with no entries after filtering gets no title either.
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("contacts-list"),
        state = listState,
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The search field is the first item, so it scrolls away with the rows; Content() is
        // called with SearchFieldItem as its receiver, which gets the query and an update lambda.
        item { with(SearchFieldItem(query) { query = it }) { Content() } }

        if (filtered.incomingInvitations.isNotEmpty()) {
            item { SectionTitle(stringResource(R.string.contacts_section_incoming)) }
            filtered.incomingInvitations.forEach { invitation ->
                item { InvitationRow(invitation) }
            }
        }

        if (filtered.outgoingInvitations.isNotEmpty()) {
            item { SectionTitle(stringResource(R.string.contacts_section_outgoing)) }
            filtered.outgoingInvitations.forEach { invitation ->
                item { InvitationRow(invitation) }
            }
        }

        if (filtered.contacts.isNotEmpty()) {
            item { SectionTitle(stringResource(R.string.contacts_section_contacts)) }
            // Only contact items get a key, the contact id, so a contact row keeps its identity
            // when earlier rows are filtered out; ids must be unique, because LazyColumn rejects
            // duplicate keys. Invitation and folder items are identified by position.
            filtered.contacts.forEach { contact ->
                item(key = contact.id) {
                    // A row is highlighted while its contact is the one open in the detail dialog.
                    ContactRow(contact = contact, selected = selectedId == contact.id, onClick = { selectedId = contact.id })
                }
            }
        }

        if (filtered.sharedFolders.isNotEmpty()) {
            item { SectionTitle(stringResource(R.string.contacts_section_shared_folders)) }
            filtered.sharedFolders.forEach { folder ->
                item { SharedFolderRow(folder, onFolderAccept, onFolderDecline) }
            }
        }
    }
}

@Composable
private fun ContactDetailDialog(
    contact: Contact,
    onDismiss: () -> Unit,
    onSaveNickname: (Contact, String) -> Unit,
    onRemove: (Contact) -> Unit,
    onBlock: (Contact) -> Unit
) {
    // The body always acts on this dialog's contact: the first argument of the save lambda is
    // ignored, and a null nickname becomes an empty string before onSaveNickname.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                // OK only calls onDismiss.
                Text(stringResource(android.R.string.ok))
            }
        },
        modifier = Modifier.testTag("contact-detail"),
        title = { Text(contact.title) },
        text = { Column { ContactDetailDialogBody(contact, { _, nickname -> onSaveNickname(contact, nickname.orEmpty()) }, { onRemove(contact) }, { onBlock(contact) }) } }
    )
}

@Composable
internal fun ContactDetailFacts(
    contact: Contact,
    onSaveNickname: (Contact, String) -> Unit,
    onRemove: (Contact) -> Unit,
    onBlock: (Contact) -> Unit
) {
    // The editable text is keyed on contact.id and contact.nickname, so it reloads when another
    // contact is shown or the stored nickname changes, and otherwise survives recomposition.
    var nickname by remember(contact.id, contact.nickname) { mutableStateOf(contact.nickname ?: "") }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // With a nickname set, the account's own name is shown as well.
        if (!contact.nickname.isNullOrBlank()) {
            Text(contact.displayName)
        }
        Text(presenceLabel(contact.presence))
        OutlinedTextField(
            value = nickname,
            onValueChange = { nickname = it },
            modifier = Modifier.fillMaxWidth().testTag("contact-nickname-input"),
            label = { Text(stringResource(R.string.contacts_nickname_label)) },
            singleLine = true
        )
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // The raw field text is passed, with no trimming, so an empty field saves an empty
            // string.
            TextButton(
                onClick = { onSaveNickname(contact, nickname) },
                modifier = Modifier.testTag("contact-save-nickname")
            ) {
                Text(stringResource(R.string.contacts_save_nickname))
            }
            TextButton(onClick = { onRemove(contact) }, modifier = Modifier.testTag("contact-remove")) {
                Text(stringResource(R.string.contacts_remove))
            }
            // Block takes the theme's error color as its content color, which sets it apart from
            // the other two buttons.
            TextButton(
                onClick = { onBlock(contact) },
                modifier = Modifier.testTag("contact-block"),
                colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
            ) {
                Text(stringResource(R.string.contacts_block))
            }
        }
    }
}

@Composable
private fun ContactRow(contact: Contact, selected: Boolean, onClick: () -> Unit) {
    // Selected rows use secondaryContainer as their container color; all others keep ListItem's
    // default colors.
    val tone = if (selected) ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.secondaryContainer) else ListItemDefaults.colors()
    
    // The supporting line shows the nickname, or the contact id when there is none; the test tag
    // embeds the id, so id 42 gives contact-42.
    ListItem(
        headlineContent = { Text(contact.displayName) },
        supportingContent = { Text(contact.nickname ?: contact.id) },
        leadingContent = { Icon(Icons.Default.Person, contentDescription = null) },
        modifier = Modifier.clickable(onClick = onClick).testTag("contact-${contact.id}"),
        colors = tone
    )
}

@Composable
private fun InvitationRow(invitation: ContactInvitation) {
    // A missing counterpart name or user id is drawn as empty text rather than the word null.
    ListItem(
        headlineContent = { Text(invitation.counterpartDisplayName.orEmpty()) },
        supportingContent = { Text(invitation.counterpartUserId.orEmpty()) },
        leadingContent = { Icon(Icons.Default.Email, contentDescription = null) },
        modifier = Modifier.testTag("contact-invitation-${invitation.id}")
    )
}

@Composable
private fun SectionTitle(title: String) {
    Text(
        title,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleSmall
    )
}

@Composable
internal fun SharedFolderRow(
    folder: SharedFolder,
    onAccept: (SharedFolder) -> Unit,
    onDecline: (SharedFolder) -> Unit
) {
    // The wrappers give SharedFolderRowContent callbacks without arguments that always refer to
    // this folder.
    ListItem(
        headlineContent = { Text(folder.displayName) },
        supportingContent = { SharedFolderRowContent(folder, { onAccept(folder) }, { onDecline(folder) }) },
        leadingContent = { Icon(Icons.Default.Share, contentDescription = null) }
    )
}

@Composable
public fun describe(failure: InviteFailure): String {
    // Every InviteFailure case maps to a string resource; Unexpected passes its message as the
    // format argument, and RemoteError picks one resource per InviteErrorReason. Both when
    // expressions have no else branch, so a new case in either type fails to compile until it is
    // mapped here.
    return when (failure) {
        InviteFailure.NetworkError -> stringResource(R.string.contacts_err_offline)
        InviteFailure.Unauthorized -> stringResource(R.string.contacts_err_signed_out)
        InviteFailure.Unavailable -> stringResource(R.string.contacts_err_unavailable)
        InviteFailure.RateLimited -> stringResource(R.string.contacts_err_rate)
        is InviteFailure.Unexpected -> stringResource(R.string.contacts_err_unexpected, failure.message)
        is InviteFailure.RemoteError -> stringResource(
            when (failure.reason) {
                InviteErrorReason.INVALID -> R.string.contacts_invite_err_invalid
                InviteErrorReason.EXPIRED -> R.string.contacts_invite_err_expired
                InviteErrorReason.USED -> R.string.contacts_invite_err_used
                InviteErrorReason.REVOKED -> R.string.contacts_invite_err_revoked
                InviteErrorReason.OWN -> R.string.contacts_invite_err_own
                InviteErrorReason.NOT_CONTACT -> R.string.contacts_invite_err_not_contact
                InviteErrorReason.SERVER -> R.string.contacts_invite_err_server
                InviteErrorReason.KEY -> R.string.contacts_invite_err_key
                InviteErrorReason.FORBIDDEN -> R.string.contacts_invite_err_forbidden
                InviteErrorReason.UNAVAILABLE -> R.string.contacts_invite_err_unavailable
                InviteErrorReason.FAILED -> R.string.contacts_invite_err_failed
            }
        )
    }
}

@Composable
public fun presenceLabel(presence: ContactPresence): String {
    // The when is exhaustive over ContactPresence, and HIDDEN gets its own availability text
    // rather than falling back to online or offline.
    return when (presence) {
        ContactPresence.ONLINE -> stringResource(R.string.contacts_online)
        ContactPresence.OFFLINE -> stringResource(R.string.contacts_offline)
        ContactPresence.HIDDEN -> stringResource(R.string.contacts_availability_hidden)
    }
}

@Composable
private fun CenteredMessage(
    message: String,
    onRetry: (() -> Unit)? = null,
    onInvite: (() -> Unit)? = null,
    onAccept: (() -> Unit)? = null
) {
    // The vertical scroll makes the message a scrollable child, which the pull gesture of the
    // surrounding PullToRefreshBox works through even when there is no list.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Spacing.extraLarge),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(message, style = MaterialTheme.typography.bodyMedium)
        // Each optional callback adds its control only when non-null: the error state passes only
        // retry, and the empty state passes invite and accept.
        if (onRetry != null) {
            Spacer(Modifier.height(Spacing.medium))
            PritaBexPrimaryAction(
                text = stringResource(R.string.contacts_try_again),
                onClick = onRetry,
                modifier = Modifier.testTag("contacts-retry")
            )
        }
        if (onInvite != null) {
            Spacer(Modifier.height(Spacing.medium))
            PritaBexPrimaryAction(
                text = stringResource(R.string.contacts_invite_contact),
                onClick = onInvite,
                modifier = Modifier.testTag("contacts-empty-invite")
            )
        }
        // No spacer precedes the accept button, so it sits directly under the invite action.
        if (onAccept != null) {
            TextButton(onClick = onAccept, modifier = Modifier.testTag("contacts-empty-accept-invite")) {
                Text(stringResource(R.string.contacts_accept_invite))
            }
        }
    }
}

/**
 * Null never matches; otherwise it is a case-insensitive substring test, so "Anna" matches "NN"
 * and a null name matches nothing.
 */
private fun String?.matchesQuery(query: String) = this != null && contains(query, ignoreCase = true)

/**
 * Returns a copy whose contacts omit every id in ids, leaving invitations and folders as they are;
 * an empty set keeps every contact.
 */
private fun ContactsSnapshot.withoutContacts(ids: HashSet<String>): ContactsSnapshot =
    copy(contacts = contacts.filter { !ids.contains(it.id) })

/** A section title of the contacts list as ContactGrantLambda kind 3 draws it. */
@Composable
internal fun ContactsSectionTitle(title: String) = SectionTitle(title)

/** A contact's row of the contacts list as app.transfer's DeviceListItemContent draws it. */
@Composable
internal fun ContactListRow(contact: Contact, selected: Boolean, onClick: () -> Unit) = ContactRow(contact, selected, onClick)

/**
 * The rows of an invitations section (ContactGrantLambda kind 3): kind 1 the incoming invitations,
 * kind 0 the sent ones. Called as a lazy list's item content: scope, index, composer, change flags.
 */
class ContactListItemRow(
    private val items: List<*>,
    private val kind: Int,
) : (Any?, Any?, Any?, Any?) -> Any? {
    // p2 is the item index into items and p3 the Composer; p1 and p4 are not read, and the row
    // lambda runs with 0 as its changed argument.
    override fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?): Any? {
        // items is List<*>, so the element is cast; an index out of range or an element that is
        // not a ContactInvitation throws.
        val invitation = items[(p2 as Number).toInt()] as ContactInvitation
        val row: @Composable () -> Unit = { InvitationRow(invitation) }
        @Suppress("UNCHECKED_CAST")
        (row as (Composer, Int) -> Unit)(p3 as Composer, 0)
        // Unit satisfies the Any? return type of the function interface.
        return Unit
    }
}
