/*
 * Singleton navigation entry for the clipboard screen. It pairs the route "clipboard" with its
 * label string resource and the filled content-paste icon.
 */
package app.injection;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.ContentPasteKt;
import androidx.compose.ui.graphics.vector.ImageVector;

import com.pritabex.app.R;

public final class ClipboardNavItem extends NavItem {
    public static final ClipboardNavItem INSTANCE = new ClipboardNavItem("clipboard", R.string.nav_clipboard,
            ContentPasteKt.getContentPaste(Icons.Filled.INSTANCE));

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Equality depends only on the type, so two instances are equal even if they were built
        // with a different route, label or icon. The constant hashCode keeps hashing consistent
        // with that.
        return (obj instanceof ClipboardNavItem) && true;
    }

    public final int hashCode() {
        return -916696012;
    }

    public final String toString() {
        return "Clipboard";
    }

    public ClipboardNavItem(String route, int labelRes, ImageVector icon) {
        super(route, labelRes, icon);
    }
}
