/*
 * Lays out the files screen as one Compose column built from state objects handed in by the
 * caller, and sends clicks to FilesViewModel. The class is itself a (Composer, Int) function, so a
 * caller can run it wherever composable content of that shape is expected. On each composition,
 * Content reads the states from top to bottom: header, file drafts, a link-creation row,
 * contact-file setup with its error, inbox-only offer notices and rows, the tabs, refresh notices
 * and a per-tab action button. The tab index lives in selectedTab and is copied into tabState on
 * every tab change.
 */
package app.ui.files

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.auth.Account
import app.ui.theme.Spacing
import app.links.ShareLinkLauncher
import app.ui.components.SecureShareDraftsCard
import app.ui.components.PritaBexPillTabs
import app.ui.components.PritaBexScreenHeader
import com.pritabex.app.R
import com.pritabex.app.data.repository.TransferRecord as AccountRepository
import com.pritabex.app.data.repository.ContactFileOffer
import com.pritabex.app.data.repository.SecureShareImportMetadata as FileEntry
import com.pritabex.app.data.repository.ImportKind
import com.pritabex.app.data.repository.PriorityContentResponse
import com.pritabex.app.data.repository.TransferErrors
import kotlin.jvm.functions.Function2

/**
 * Column content of the files screen: header, drafts, link actions, contact-file setup,
 * contact file offers and the inbox/outbox tabs with their notices.
 */
internal class FilesContentLambda(
    private val viewModel: FilesViewModel,
    private val context: Context,
    private val contactFilter: Account,
    private val selectedTab: MutableIntState,
    private val files: State<List<FileEntry>>,
    private val selectedLink: MutableState<ShareLinkPickerEpisode?>,
    private val linkHandler: ShareLinkLauncher,
    private val linkState: MutableState<ShareLinkPickerSelection?>,
    private val contact: State<Account?>,
    private val busy: State<Boolean>,
    private val errorMessage: State<String?>,
    private val notice: State<String?>,
    private val contactLink: State<String?>,
    private val keyOne: State<String?>,
    private val keyTwo: State<String?>,
    private val keyThree: State<String?>,
    private val transferState: State<PriorityContentResponse?>,
    private val keyRecord: State<AccountRepository?>,
    private val hasOwnFile: State<Boolean>,
    private val ownFile: State<OwnFileOfferDraft?>,
    private val ownFileState: MutableState<Boolean>,
    private val showManualRefresh: State<Boolean>,
    private val showOffersHeld: State<Boolean>,
    private val offers: State<List<ContactFileOffer>>,
    private val offerEnabled: State<Boolean>,
    private val inboxItems: State<List<FilesDisplayEntry>>,
    private val outboxItems: State<List<Account>>,
    private val tabState: MutableState<Int>,
    private val showOutboxRefresh: State<Boolean>,
    private val showUnownedInbox: State<Boolean>,
    private val dialogState: MutableState<FileHistoryClearIntent?>,
) : Function2<Composer, Int, Unit> {
    // A compiled composable lambda takes (Composer, Int), which is the shape this class exposes.
    private val content: @Composable () -> Unit = { Content() }

    // Hands the caller's composer and changed bitmask straight to content, so Content runs inside
    // the caller's composition rather than a new one.
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        (content as Function2<Composer, Int, Unit>).invoke(composer, changed)
    }

    // Reads many states here, so any change to one of them makes this function compose again and
    // recompute every derived flag below.
    @Composable
    private fun Content() {
        Column {
            PritaBexScreenHeader(
                title = stringResource(R.string.files_title),
                modifier =
                    Modifier
                        .padding(horizontal = Spacing.screenHorizontal, vertical = Spacing.screenVertical),
                subtitle = stringResource(R.string.files_subtitle),
            )
            // Only imports whose kind is ImportKind.File reach the drafts card; imports of other
            // kinds are dropped here.
            val drafts = files.value.filter { it.kind == ImportKind.File }
            // The card gets a new ArrayList copy of the filtered drafts, and discarding an entry
            // is left to the view model.
            SecureShareDraftsCard(
                drafts = ArrayList(drafts),
                onDiscard = { entry: FileEntry ->
                    viewModel.discardSecureShareImport(entry)
                },
                modifier =
                    Modifier
                        .padding(
                            horizontal = Spacing.screenHorizontal,
                            vertical = 4.dp,
                        ),
            )
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(
                            horizontal = Spacing.screenHorizontal,
                            vertical = 4.dp,
                        ),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Both link states go to onCreateLink. The button is disabled while either one is
                // non-null, and is enabled only when both are null.
                TextButton(
                    onClick = {
                        viewModel.onCreateLink(context, linkHandler, selectedLink, linkState)
                    },
                    enabled = selectedLink.value == null && linkState.value == null,
                ) {
                    Text(text = stringResource(R.string.files_create_link))
                }
                Text(
                    text = stringResource(R.string.files_create_link_hint),
                    modifier =
                        Modifier.weight(1.0f),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Needs a loaded contact that equals contactFilter by Account equality; a null contact
            // never matches.
            val contactMatches = contact.value != null && contact.value == contactFilter
            // `in` binds tighter than `||`. So this is true when a notice exists, or when the
            // first capture group of bracketCodePattern in contactLink is one of the manual key
            // codes. If contactLink is null or nothing matches, the value checked is null.
            val manualKeyCode =
                notice.value != null ||
                    contactLink.value?.let { TransferErrors.bracketCodePattern.find(it)?.groupValues?.get(1) } in
                    TransferErrors.manualE2eKeyCodes
            // heldMessageRes is called for all three codes, including null ones. The flag is true
            // when at least one of them maps to the key-setup held message.
            val keySetupHeld =
                listOf(keyOne.value, keyTwo.value, keyThree.value).any { code ->
                    heldMessageRes(code) == R.string.files_refresh_held_key_setup
                }
            // Any pending transfer response, key record or own file counts as pending.
            val transferPending = transferState.value != null || keyRecord.value != null || hasOwnFile.value
            // The setup button is hidden only when every condition is false: a matching contact,
            // not busy, no error, no manual key code, no key-setup hold and nothing pending. For
            // example, a matching contact with an error message still shows it.
            if (!contactMatches || busy.value || errorMessage.value != null || manualKeyCode || keySetupHeld ||
                transferPending
            ) {
                // The button stays visible while busy but is disabled then, since enabled depends
                // only on busy.
                TextButton(
                    onClick = { viewModel.onSetUpContactFiles()
                    },
                    modifier =
                        Modifier
                            .padding(horizontal = Spacing.screenHorizontal)
                            .testTag(tag = "files_set_up_contact_files"),
                    enabled = !busy.value,
                ) {
                    // The button's label comes from ClipboardPage, which receives the busy state.
                    ClipboardPage(busy)
                }
            }
            // The raw error string is shown as given, with no resource lookup.
            errorMessage.value?.let { error ->
                Text(
                    text = error,
                    modifier =
                        Modifier
                            .padding(horizontal = 16.dp)
                            .testTag(tag = "files_set_up_contact_files_notice"),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                )
            }
            // This button appears only when an own file exists and an error is present at the same
            // time.
            if (hasOwnFile.value && errorMessage.value != null) {
                // A click only sets ownFileState to true. Its enabled state also depends on
                // hasOwnFileOffers for the current own-file draft.
                TextButton(
                    onClick = { ownFileState.value = true
                    },
                    modifier =
                        Modifier
                            .padding(horizontal = Spacing.screenHorizontal)
                            .testTag(tag = "files_replace_own_file_keys"),
                    enabled = !busy.value && !hasOwnFileOffers(ownFile),
                ) {
                    Text(text = stringResource(R.string.files_replace_own_file_keys))
                }
            }
            // True when the inbox refresh notice would show keyThree's held message, because
            // keyThree maps to the same non-null resource as keyOne. In that case the offers-held
            // notice below is skipped so the same text doesn't appear twice.
            val ownRefreshHeld =
                showManualRefresh.value &&
                    keyThree.value != null &&
                    heldMessageRes(keyThree.value) != null &&
                    heldMessageRes(keyThree.value) == heldMessageRes(keyOne.value)
            if (selectedTab.intValue == 0 && showOffersHeld.value && !ownRefreshHeld) {
                // Uses keyThree's held message if it has one, otherwise the generic offers-held
                // string.
                val heldText =
                    heldMessageRes(keyThree.value)?.let { res ->
                        stringResource(res)
                    } ?: stringResource(R.string.files_offers_held)
                Text(
                    text = heldText,
                    modifier =
                        Modifier
                            .padding(horizontal = 16.dp)
                            .testTag(tag = "contact-file-offers-held"),
                    color = MaterialTheme.colorScheme.error,
                )
            }
            // Offer rows belong to the inbox tab only. Each row's test tag carries the offer's
            // id.
            if (selectedTab.intValue == 0) {
                // One row per offer, in list order; an empty list shows no rows.
                for (offer in offers.value) {
                    // The trailing slot builds a new ContactOfferRowContent on each composition
                    // and calls it at once.
                    ListItem(
                        headlineContent = { ContactOfferHeadline(offer) },
                        modifier =
                            Modifier
                                .testTag(tag = "contact-file-offer-${offer.id}"),
                        supportingContent = { ContactOfferSupporting(offer) },
                        trailingContent = { ContactOfferRowContent(viewModel, offer, offerEnabled)() },
                    )
                }
            }
            // Each label is formatted with its list size. For example, three inbox entries pass 3
            // into the inbox label.
            val tabs =
                listOf(
                    stringResource(R.string.files_tab_inbox, inboxItems.value.size),
                    stringResource(R.string.files_tab_outbox, outboxItems.value.size),
                )
            // Labels and testTags share index order: 0 is inbox and 1 is outbox. A selection
            // writes the index into both selectedTab and tabState.
            PritaBexPillTabs(
                labels = tabs,
                selectedIndex = selectedTab.intValue,
                onSelected = { index: Int ->
                    selectedTab.intValue = index
                    tabState.value = index
                },
                modifier =
                    Modifier
                        .padding(horizontal = Spacing.screenHorizontal),
                testTags = listOf("files_inbox_tab", "files_outbox_tab"),
            )
            // Since `&&` binds tighter than `||`, this means (inbox and showManualRefresh) or
            // (outbox and showOutboxRefresh). On tab 1, showManualRefresh alone shows nothing.
            if (selectedTab.intValue == 0 && showManualRefresh.value ||
                selectedTab.intValue == 1 && showOutboxRefresh.value
            ) {
                // Tab 0 takes its message from keyOne and any other tab from keyTwo. If there is
                // no held message, the generic manual-transfer string is used.
                val refreshHeldText =
                    heldMessageRes(if (selectedTab.intValue == 0) keyOne.value else keyTwo.value)
                        ?.let { res ->
                            stringResource(res)
                        } ?: stringResource(R.string.manual_transfer_refresh_held)
                // A polite live region lets accessibility services announce changes to this notice
                // without interrupting.
                Text(
                    text = refreshHeldText,
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 8.dp)
                            .semantics { liveRegion = LiveRegionMode.Polite }
                            .testTag(tag = "manual-transfer-refresh-held"),
                    color = MaterialTheme.colorScheme.error,
                )
            }
            // Shown only on the inbox tab, and has no test tag.
            if (selectedTab.intValue == 0 && showUnownedInbox.value) {
                Text(
                    text = stringResource(R.string.files_unowned_inbox_notice),
                    modifier =
                        Modifier
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Same grouping as the refresh check: the action button appears only when the selected
            // tab's own list is non-empty.
            if (selectedTab.intValue == 0 && inboxItems.value.isNotEmpty() ||
                selectedTab.intValue == 1 && outboxItems.value.isNotEmpty()
            ) {
                // Passes the current tab index and dialogState to onTabAction. The button is
                // aligned to the column's end.
                TextButton(
                    onClick = { viewModel.onTabAction(selectedTab.intValue, dialogState) },
                    modifier =
                        Modifier
                            .align(Alignment.End)
                            .padding(horizontal = 8.dp),
                ) {
                    // The label comes from ContactActionLambda, which receives the selected-tab
                    // state.
                    ContactActionLambda(selectedTab)
                }
            }
        }
    }
}
