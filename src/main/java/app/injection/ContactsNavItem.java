/*
 * Singleton navigation entry for the contacts screen. It pairs the route "contacts" with its label
 * string resource and the filled people icon.
 */
package app.injection;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.PeopleKt;
import androidx.compose.ui.graphics.vector.ImageVector;

import com.pritabex.app.R;

public final class ContactsNavItem extends NavItem {
    public static final ContactsNavItem INSTANCE = new ContactsNavItem("contacts", R.string.nav_contacts,
            PeopleKt.getPeople(Icons.Filled.INSTANCE));

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Any ContactsNavItem is equal to any other, whatever its constructor arguments, and the
        // fixed hashCode below matches this type-only equality.
        return (obj instanceof ContactsNavItem) && true;
    }

    public final int hashCode() {
        return 978623989;
    }

    public final String toString() {
        return "Contacts";
    }

    public ContactsNavItem(String route, int labelRes, ImageVector icon) {
        super(route, labelRes, icon);
    }
}
