/*
 * Singleton navigation entry for the devices screen. It pairs the route "devices" with its label
 * string resource and the filled devices icon.
 */
package app.injection;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.DevicesKt;
import androidx.compose.ui.graphics.vector.ImageVector;

import com.pritabex.app.R;

public final class DevicesNavItem extends NavItem {
    public static final DevicesNavItem INSTANCE = new DevicesNavItem("devices", R.string.nav_devices,
            DevicesKt.getDevices(Icons.Filled.INSTANCE));

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return (obj instanceof DevicesNavItem) && true;
    }

    public final int hashCode() {
        return -1576914181;
    }

    public final String toString() {
        // The capitalised name "Devices" differs from the route "devices", so toString() cannot
        // stand in for the route. Equality is by type alone.
        return "Devices";
    }

    public DevicesNavItem(String route, int labelRes, ImageVector icon) {
        super(route, labelRes, icon);
    }
}
