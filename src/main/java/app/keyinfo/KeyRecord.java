/*
 * Holds a key's status, numeric id, type and prefix in final fields, with equality and hashing
 * over all four.
 */
package app.keyinfo;

import java.util.Objects;

import keys.KeyStatus;

public final class KeyRecord {
    public final KeyStatus status;
    public final int keyId;
    public final String keyType;
    public final String keyPrefix;

    public KeyRecord(KeyStatus status, int keyId, String keyType, String keyPrefix) {
        this.status = status;
        this.keyId = keyId;
        this.keyType = keyType;
        this.keyPrefix = keyPrefix;
    }

    @Override
    public String toString() {
        // The strings are wrapped in single quotes, so a null keyType prints as 'null'.
        return "(status=" + status + ", keyId=" + keyId +
                ", keyType='" + keyType + "', keyPrefix='" + keyPrefix + "')";
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof KeyRecord)) return false;
        KeyRecord r = (KeyRecord) o;
        // status is compared by reference; keyType and keyPrefix must be non-null on this instance
        // or equals throws NullPointerException.
        return status == r.status && keyId == r.keyId
                && keyType.equals(r.keyType) && keyPrefix.equals(r.keyPrefix);
    }

    @Override
    public int hashCode() {
        return Objects.hash(status, keyId, keyType, keyPrefix);
    }
}
