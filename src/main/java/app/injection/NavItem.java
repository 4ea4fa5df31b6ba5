/*
 * Base for navigation entries, holding a title, an int id and an icon vector, all fixed at
 * construction.
 */
package app.injection;

import androidx.compose.ui.graphics.vector.ImageVector;

public abstract class NavItem {
    public final String title;
    public final int id;
    public final ImageVector icon;
    
    public NavItem(String title, int id, ImageVector icon) {
        this.title = title;
        this.id = id;
        this.icon = icon;
    }
}
