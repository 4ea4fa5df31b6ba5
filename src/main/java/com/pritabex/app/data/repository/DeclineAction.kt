/*
 * Runs one of three actions, chosen by kind, on six untyped arguments that each branch casts to
 * the types it needs. Kind 0 passes them to sealDeviceGrant. Kind 1 checks a share-link selection
 * and its day and download limits, then claims the action and publishes the link in the view
 * model's scope. Any other kind forwards a content query to queryOwnedFile. A wrong argument order
 * fails with ClassCastException when invoke runs.
 */
package com.pritabex.app.data.repository

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.viewModelScope
import com.pritabex.app.R
import com.pritabex.app.data.clipboard.ContactClipboardLocalKeySet
import com.pritabex.app.data.clipboard.PreparedContactDeviceGrant
import com.pritabex.app.data.model.ContactClipboardDeviceGrantResponse
import com.pritabex.app.data.model.ContactClipboardKeySetResponse
import com.pritabex.app.data.model.PendingJoinRequest
import app.trust.ApprovalCrypto
import app.trust.ContactKeyCustody
import app.trust.EcKeyCodec
import app.trust.ManualTransferCrypto
import app.ui.files.FilesActionLambda
import app.ui.files.FilesViewModel
import app.ui.files.ShareLinkPickerSelection
import com.pritabex.app.ui.share.dismissSelection
import com.pritabex.app.ui.share.recorderIsActiveHost
import com.pritabex.app.util.OwnedIncomingFileProvider
import app.ui.files.account
import app.ui.files.claimAction
import app.ui.files.publishShareLink
import app.ui.files.queryOwnedFile
import app.ui.files.syncState
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.launch

class DeclineAction(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val fourth: Any?,
    private val fifth: Any?,
    private val sixth: Any?,
    private val kind: Int,
) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        0 -> sealDeviceGrant(
            first as RelayScope,
            second as ContactClipboardKeySetResponse,
            third as ContactClipboardLocalKeySet,
            fourth as String,
            fifth as ByteArray,
            sixth as PendingJoinRequest,
        )
        1 -> {
            val selection = first as ShareLinkPickerSelection
            val vm = second as FilesViewModel
            val context = third as Context
            val selectionState = fourth as MutableState<ShareLinkPickerSelection?>
            val daysInput = fifth as State<String>
            val downloadsInput = sixth as State<String>
            val current = selectionState.value
            val mounted = vm.tokenStore.currentIdentity()
            val epoch = (vm.syncState.epoch.value)
            // The selection is used only if it is still the current value in selectionState and
            // recorderIsActiveHost accepts its episode for the mounted identity and sync epoch;
            // otherwise selected is null.
            val selected = selection.takeIf { it == current && recorderIsActiveHost(it.episode, mounted, epoch) }
            val days = daysInput.value.toIntOrNull()
            val downloads = downloadsInput.value.toIntOrNull()
            // Days must parse to a value in 1..8760. Downloads may be blank or non-numeric (null),
            // but a parsed value must be positive. For example, days "30" with downloads ""
            // passes, and days "0" fails.
            if (selected != null && days != null && days in 1..8760 && (downloads == null || downloads > 0)) {
                // The picker is dismissed before the claim, so it closes even if claimAction
                // yields no guard.
                selectionState.value = dismissSelection(selection, selectionState.value)
                val uri = selected.source
                val episode = selected.episode
                val account = episode.account
                // The claim key is "createShareLink:" plus the episode id. A null guard skips the
                // launch entirely.
                val guard = vm.claimAction(account, "createShareLink:" + episode.id, FilesActionLambda(vm, 5))
                if (guard != null) {
                    vm.viewModelScope.launch {
                        vm.publishShareLink(guard, account, uri, days, downloads, context)
                    }
                }
            } else if (selected == null) {
                // A stale selection is only dismissed. The bad-limits message shows only when the
                // selection is still valid.
                selectionState.value = dismissSelection(selection, selectionState.value)
            } else vm.showMessage(context.getString(R.string.files_msg_bad_link_limits))
            // The branch yields Unit so that every kind returns a value through invoke's Any?
            // result.
            Unit
        }
        else -> (first as OwnedIncomingFileProvider).queryOwnedFile(
            second as Uri,
            third as Array<String>?,
            fourth as String?,
            fifth as Array<String>?,
            sixth as String?,
        )
    }
}
