package app.ui.files

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pritabex.app.R

/**
 * The labels that the Files tab's dialog buttons read from FilesComposables (its lambdaCompose08,
 * lambdaCompose26, lambdaCompose27 and lambdaCompose29, and the confirmContent it does not declare), whose bodies the listed
 * FilesComposables.java does not hold.
 */
object FilesButtonLabels {
    /** The Cancel of the send-target dialog ([CancelButtonContent], files_target_cancel). */
    @JvmField
    val lambdaCompose08: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.clip_edit_cancel)) }

    /** The Cancel of the contact send dialog ([CancelButton], files_contact_send_cancel). */
    @JvmField
    val lambdaCompose27: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.clip_edit_cancel)) }

    /** The Send of the contact send dialog ([SendConfirmButton], files_contact_send_confirm). */
    @JvmField
    val lambdaCompose26: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.clipboard_send)) }

    /** The confirm of the replace-own-file-keys dialog ([ReplaceKeysButton]). */
    @JvmField
    val confirmContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.files_replace_own_file_keys)) }

    /** The confirm of the clear-history dialog ([TextButtonContent], which runs [ClearHistoryAction]). */
    @JvmField
    val lambdaCompose29: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.files_clear_history)) }
}
