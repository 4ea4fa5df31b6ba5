/*
 * Keeps the "this device" label as one composable lambda that can be passed as a slot.
 */
package app.ui.compose

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pritabex.app.R

/** Fixed labels of the devices screen. */
object DevicesScreenLabels {
    val currentDeviceLabel: @Composable () -> Unit = { Text(stringResource(R.string.remote_this_device)) }
}
