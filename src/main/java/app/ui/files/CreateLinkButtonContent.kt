/*
 * Lays out the content of a create-link button inside a Row: a link icon, a 6 dp gap, then the
 * localized create-link label.
 */
package app.ui.files

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pritabex.app.R

@Composable
internal fun RowScope.CreateLinkButtonContent() {
    // The null content description marks the icon as decorative, so accessibility services
    // announce only the label text beside it.
    Icon(Icons.Default.Link, null)
    Spacer(Modifier.width(6.dp))
    Text(stringResource(R.string.files_create_link))
}
