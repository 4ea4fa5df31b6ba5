/*
 * Value object carrying how many bytes a cache clear removed. Two results are equal exactly when
 * their byte counts match, and hashCode uses that same single field, so it agrees with equals.
 */
package com.pritabex.app.data.repository;

public final class CacheClearResult {

    public final long removedBytes;

    public CacheClearResult(long removedBytes) {
        this.removedBytes = removedBytes;
    }


    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CacheClearResult)) {
            return false;
        }
        if (this.removedBytes != ((CacheClearResult) other).removedBytes) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(this.removedBytes);
    }

    public String toString() {
        return "CacheClearResult(removedBytes=" + this.removedBytes + ")";
    }
}
