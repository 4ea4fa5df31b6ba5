/*
 * Draws one padded horizontal row: a small body-text message on the left and a text button on the
 * right that runs the onClick callback given to the constructor.
 */
package app.injection

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pritabex.app.R

/**
 * Banner prompting the user to link an email address.
 */
class EmailReminderBannerContent(private val onClick: () -> Unit) {

    @Composable
    operator fun invoke() {
        Row(
            Modifier
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // weight(1f) gives the message all width the button does not need, so a long message
            // wraps instead of pushing the button off the row.
            Text(
                text = stringResource(R.string.nav_link_email_banner),
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.weight(1f)
            )
            TextButton(onClick = onClick, content = { Text(stringResource(R.string.nav_link_email_action)) })
        }
    }
}
