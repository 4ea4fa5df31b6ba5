/*
 * Shows a loading spinner with the nav_starting text beneath it, centered in all available space.
 */
package app.injection

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pritabex.app.R

@Composable
fun StartingIndicatorContent() {
    // Fills the whole area and centers its child, so the spinner-and-label group sits mid-screen.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        // The Box, not the Column, centers the group vertically; the Column only stacks and
        // horizontally centers.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator()
            // Leaves 16 dp between spinner and label.
            Spacer(Modifier.height(16.dp))
            Text(stringResource(R.string.nav_starting))
        }
    }
}
