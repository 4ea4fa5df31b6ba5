package app.ui.files

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pritabex.app.R

/** Labels of the share-link handoff dialog. */
object ShareLinkHandoffComposables {
    /** The label of the dialog's dismiss button (DismissButton). */
    @JvmField
    val dismissButtonContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.files_dismiss)) }
}
