package app.ui.files

import android.content.Context
import android.text.format.Formatter
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.clipboard.ClipboardActionLambda2
import app.links.ShareLinkLauncher
import com.pritabex.app.R
import com.pritabex.app.data.repository.ApiErrors
import com.pritabex.app.data.db.CachedFile
import com.pritabex.app.data.repository.ContactFileOffer

/*
 * The pieces FilesContentLambda (the Files tab's column) calls: its labels, notices and the view
 * model's callbacks for its buttons.
 */

/** A received file of the Inbox list, as the column counts them for the Inbox tab's label. */
internal typealias FilesDisplayEntry = CachedFile

/** The own file's offers as the view model keeps them ([FilesViewModel.ownFileItems]). */
internal typealias OwnFileOfferDraft = List<Any>

/** Whether the own file still has offers out: its keys are not replaced while it has. */
internal fun hasOwnFileOffers(ownFile: State<OwnFileOfferDraft?>): Boolean = !ownFile.value.isNullOrEmpty()

/**
 * The message a held transfer's error [code] is shown with: transfers wait for the key setup when
 * the code is one of the local key-setup codes; null for any other code (the generic text stands).
 */
internal fun heldMessageRes(code: String?): Int? =
    if (code in ApiErrors.LocalKeySetupCodes) R.string.files_refresh_held_key_setup else null

/** Label of the contact-files setup button, with a progress mark while a setup runs ([busy]). */
@Composable
internal fun ClipboardPage(busy: State<Boolean>) {
    Text(stringResource(R.string.files_set_up_action))
    if (busy.value) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
}

/** A contact file offer's headline: the offered file's name. */
@Composable
internal fun ContactOfferHeadline(offer: ContactFileOffer) {
    Text(offer.originalFileName)
}

/** A contact file offer's second line: its size, then the sender's note when there is one. */
@Composable
internal fun ContactOfferSupporting(offer: ContactFileOffer) {
    val size = Formatter.formatShortFileSize(LocalContext.current, offer.sizeBytes)
    Text(listOfNotNull(size, offer.note).joinToString(" · "))
}

/** Label of the tab's clear action: Clear inbox on the Inbox tab, Clear history on the Outbox ([ClearButtonContent]). */
@Composable
internal fun RowScope.ContactActionLambda(tab: MutableIntState) {
    ClearButtonContent(tab)(this)
}

/** Asks to clear [tab]'s list for the signed-in account: [dialogState] holds the request until it is confirmed or dismissed. */
internal fun FilesViewModel.onTabAction(tab: Int, dialogState: MutableState<FileHistoryClearIntent?>) {
    val owner = currentIdentity() ?: return
    dialogState.value = FileHistoryClearIntent(tab, owner)
}

/** Sets up contact files for the signed-in account ([FilesViewModel.enableFilesForCurrentUser]). */
internal fun FilesViewModel.onSetUpContactFiles() = enableFilesForCurrentUser()

/**
 * Opens the document picker for a new share link (ClipboardActionLambda2 case 2). A pick starts
 * only when none is under way ([pickInProgress]), no picked file waits ([selection]) and an
 * account is signed in; a picker that fails to open clears its own episode.
 */
internal fun FilesViewModel.onCreateLink(
    context: Context,
    launcher: ShareLinkLauncher,
    pickInProgress: MutableState<ShareLinkPickerEpisode?>,
    selection: MutableState<ShareLinkPickerSelection?>,
) {
    ClipboardActionLambda2(this, launcher, context, pickInProgress, selection, 2).invoke()
}
