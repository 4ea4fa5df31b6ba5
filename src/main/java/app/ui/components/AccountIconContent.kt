/*
 * Draws the default account-circle icon, tinted with the app's account color and centered in a
 * Box.
 */
package app.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import app.ui.theme.AppColors2

object AccountIconContent {
    @Composable
    operator fun invoke() {
        Box(contentAlignment = Alignment.Center) {
            // contentDescription is null, so accessibility services treat the icon as decorative.
            Icon(
                imageVector = Icons.Default.AccountCircle,
                contentDescription = null,
                tint = AppColors2.accountIconTint
            )
        }
    }
}
