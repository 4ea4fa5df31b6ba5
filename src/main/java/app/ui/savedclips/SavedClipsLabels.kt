package app.ui.savedclips

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pritabex.app.R

/** Label of the clip editor's save button (`PendingJoinDialogLambda` kind 1). */
val clipEditorSaveLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.clip_edit_save)) }
