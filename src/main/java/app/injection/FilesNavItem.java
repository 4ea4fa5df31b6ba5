/*
 * Singleton navigation entry for the files screen. It pairs the route "files" with its label
 * string resource and the filled folder icon.
 */
package app.injection;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.FolderKt;
import androidx.compose.ui.graphics.vector.ImageVector;

import com.pritabex.app.R;

public final class FilesNavItem extends NavItem {
    public static final FilesNavItem INSTANCE = new FilesNavItem("files", R.string.nav_files,
            FolderKt.getFolder(Icons.Filled.INSTANCE));

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Only the type is compared, so any FilesNavItem matches any other, and the constant
        // hashCode stays consistent with that.
        return (obj instanceof FilesNavItem) && true;
    }

    public final int hashCode() {
        return -585158635;
    }

    public final String toString() {
        return "Files";
    }

    public FilesNavItem(String route, int labelRes, ImageVector icon) {
        super(route, labelRes, icon);
    }
}
