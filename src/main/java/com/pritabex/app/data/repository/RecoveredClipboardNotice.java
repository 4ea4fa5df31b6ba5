/*
 * Holds two flags, plainFallback and formatUnconfirmed. Equality, hashing and text depend only on
 * those flags, so two notices with equal flags are interchangeable as map keys or state values.
 */
package com.pritabex.app.data.repository;

public final class RecoveredClipboardNotice {
    public final boolean plainFallback;
    public final boolean formatUnconfirmed;
    public RecoveredClipboardNotice(boolean z, boolean z2) { this.plainFallback = z; this.formatUnconfirmed = z2; }
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) { return true; }
        if (!(obj instanceof RecoveredClipboardNotice)) { return false; }
        RecoveredClipboardNotice recoveredClipboardNotice = (RecoveredClipboardNotice) obj;
        if (this.plainFallback != recoveredClipboardNotice.plainFallback) { return false; }
        return this.formatUnconfirmed == recoveredClipboardNotice.formatUnconfirmed;
    }
    @Override
    public final int hashCode() {
        // The hash is 31 times plainFallback's hash plus formatUnconfirmed's. With the Boolean
        // hashes 1231 for true and 1237 for false, (true, false) gives 31*1231+1237 = 39398.
        return Boolean.hashCode(this.formatUnconfirmed) + (Boolean.hashCode(this.plainFallback) * 31);
    }
    @Override
    public final String toString() { return "RecoveredClipboardNotice(plainFallback=" + this.plainFallback + ", formatUnconfirmed=" + this.formatUnconfirmed + ")"; }
}
