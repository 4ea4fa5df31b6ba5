/*
 * Singleton navigation entry for the remote screen. It pairs the route "remote" with its label
 * string resource and the filled open-folder icon.
 */
package app.injection;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.FolderOpenKt;
import androidx.compose.ui.graphics.vector.ImageVector;

import com.pritabex.app.R;

public final class RemoteNavItem extends NavItem {
    public static final RemoteNavItem INSTANCE = new RemoteNavItem("remote", R.string.nav_remote,
            FolderOpenKt.getFolderOpen(Icons.Filled.INSTANCE));

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return (obj instanceof RemoteNavItem) && true;
    }

    public final int hashCode() {
        // The constant hash is consistent with equals, which matches every RemoteNavItem
        // regardless of its route, label or icon.
        return -620153240;
    }

    public final String toString() {
        return "Remote";
    }

    public RemoteNavItem(String route, int labelRes, ImageVector icon) {
        super(route, labelRes, icon);
    }
}
