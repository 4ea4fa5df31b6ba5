/*
 * Provides the dropdown's single send-to-contact entry. A click first sets the shared expanded
 * state to false, which closes the menu, and only then runs onClick. The disabled flag makes the
 * entry unclickable, and the 48 dp minimum height keeps the touch target usable.
 */
package app.clipboard

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.ui.res.stringResource
import com.pritabex.app.R
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.SendContactMenuContent(
    disabled: Boolean,
    onClick: () -> Unit,
    state: MutableState<Boolean>,
) {
    DropdownMenuItem(
        text = { Text(stringResource(R.string.clipboard_send_to_contact)) },
        leadingIcon = { Icon(Icons.Default.Person, null) },
        onClick = { state.value = false; onClick() },
        enabled = !disabled,
        modifier = Modifier
            .heightIn(min = 48.dp)
            .testTag("clipboard-send-contact"),
    )
}
