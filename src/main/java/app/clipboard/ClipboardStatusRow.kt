/*
 * Draws a one-line clipboard status header with a small leading indicator and then a headline. The
 * two parts take separate inputs. As a result, the icon can show the lock while the text still
 * reads connecting, or the spinner can run beside a locked headline.
 */
package app.clipboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pritabex.app.R

@Composable
fun ClipboardStatusRow(lockState: Locked?, connectionState: ClipboardActions) {
    Row(
        Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null lock state shows an 18 dp spinner, and any non-null value shows the lock icon.
        if (lockState == null) {
            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
        } else {
            // The icon has no content description, so accessibility services skip it and the
            // headline text carries the meaning.
            Icon(
                Icons.Default.Lock, contentDescription = null,
                Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        Spacer(Modifier.width(10.dp))
        // Only Locked and Restoring get their own text, and every other connection state falls to
        // the connecting message.
        Text(
            when (connectionState) {
                is Locked -> localizedLockedClipboardHeadline(connectionState.count)
                is Restoring -> stringResource(R.string.clipboard_restoring)
                else -> stringResource(R.string.clipboard_connecting)
            },
            style = MaterialTheme.typography.labelMedium
        )
    }
}
