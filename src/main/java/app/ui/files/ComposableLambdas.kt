package app.ui.files

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pritabex.app.R

/** Labels of a share link's action buttons ([ScreenItemLambda] mode 0). */
object ComposableLambdas {
    /** The button that hands the link's address on (share sheet). */
    val shareUrlButtonContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.files_share)) }

    /** The button that revokes the link. */
    val summaryButtonContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.files_link_revoke)) }
}
