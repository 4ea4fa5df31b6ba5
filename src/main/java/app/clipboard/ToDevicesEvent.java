/*
 * A value object recording that a clipboard item was sent to some number of devices. Equality,
 * hashing and the string form all depend only on count.
 */
package app.clipboard;

import app.compose.node.ComposeNodeHelper;

public final class ToDevicesEvent implements ClipboardSentNotice {
    public final int count;

    public ToDevicesEvent(int count) {
        this.count = count;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Only instances of this exact type can be equal. Another ClipboardSentNotice with the
        // same count is not equal.
        if (!(obj instanceof ToDevicesEvent)) {
            return false;
        }
        return this.count == ((ToDevicesEvent) obj).count;
    }

    @Override
    public final int hashCode() {
        // Hashing the int count keeps equal instances at equal hashes, as equals compares only
        // count.
        return Integer.hashCode(this.count);
    }

    @Override
    public final String toString() {
        return ComposeNodeHelper.concat(this.count, "ToDevices(count=", ")");
    }
}
