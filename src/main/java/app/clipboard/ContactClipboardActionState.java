/*
 * Immutable value holding two enablement flags and a resource id for a copy label. equals and
 * hashCode cover all three fields, so two instances with equal fields compare equal and hash
 * alike.
 */
package app.clipboard;

public final class ContactClipboardActionState {
    public final boolean copyEnabled;
    public final boolean trustAndCopyEnabled;
    public final int copyLabelRes;

    public ContactClipboardActionState(boolean copyEnabled, boolean trustAndCopyEnabled, int copyLabelRes) {
        this.copyEnabled = copyEnabled;
        this.trustAndCopyEnabled = trustAndCopyEnabled;
        this.copyLabelRes = copyLabelRes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ContactClipboardActionState)) return false;
        ContactClipboardActionState that = (ContactClipboardActionState) o;
        // Fields are compared one by one and the first mismatch returns false.
        if (copyEnabled != that.copyEnabled) return false;
        if (trustAndCopyEnabled != that.trustAndCopyEnabled) return false;
        if (copyLabelRes != that.copyLabelRes) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Combines the three field hashes with factor 31, matching the fields that equals checks.
        int result = Boolean.hashCode(copyEnabled);
        result = 31 * result + Boolean.hashCode(trustAndCopyEnabled);
        result = 31 * result + Integer.hashCode(copyLabelRes);
        return result;
    }

    @Override
    public String toString() {
        return "ContactClipboardActionState(copyEnabled=" + copyEnabled + ", trustAndCopyEnabled=" + trustAndCopyEnabled + ", copyLabelRes=" + copyLabelRes + ")";
    }
}
