/*
 * Singleton navigation entry for the settings screen. It pairs the route "settings" with its label
 * string resource and the filled settings icon.
 */
package app.injection;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.SettingsKt;
import androidx.compose.ui.graphics.vector.ImageVector;

import com.pritabex.app.R;

public final class SettingsNavItem extends NavItem {
    public static final SettingsNavItem INSTANCE = new SettingsNavItem("settings", R.string.nav_settings,
            SettingsKt.getSettings(Icons.Filled.INSTANCE));

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Equality is decided by type alone, so an instance built with other arguments still
        // equals INSTANCE. toString() returns "Settings", not the route.
        return (obj instanceof SettingsNavItem) && true;
    }

    public final int hashCode() {
        return -1314260539;
    }

    public final String toString() {
        return "Settings";
    }

    public SettingsNavItem(String route, int labelRes, ImageVector icon) {
        super(route, labelRes, icon);
    }
}
