/*
 * Holds the fixed composable lambdas that the devices screen passes as slots: the Add button's
 * text and icon, and the Remove button's label. As fields of one object, each slot is the same
 * lambda instance on every recomposition. @JvmField exposes them as plain static fields.
 */
package app.ui.compose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pritabex.app.R

/** Fixed composable pieces of the devices screen. */
object DeviceComposables {
    @JvmField
    val addDeviceFabText: @Composable () -> Unit = { Text(stringResource(R.string.devices_add)) }

    @JvmField
    val addDeviceFabIcon: @Composable () -> Unit = { Icon(Icons.Filled.Add, contentDescription = null) }

    @JvmField
    val deviceItemButtonContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.devices_remove)) }
}
