/*
 * Immutable value naming an encoding; a name is required, and equality and hashing depend on it
 * alone, so equal names make interchangeable keys.
 */
package app.event;

import app.analytics.log.StringResourceHelper;

public final class Encoding {
    public final String name;

    public Encoding(String name) {
        if (name == null) {
            throw new NullPointerException("name is null");
        }
        this.name = name;
    }

    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Encoding)) {
            return false;
        }
        return this.name.equals(((Encoding) o).name);
    }

    public final int hashCode() {
        // XOR with 1000003 keeps hashing consistent with equals, since equal names give equal
        // String hashes.
        return this.name.hashCode() ^ 1000003;
    }

    public final String toString() {
        return StringResourceHelper.concat(new StringBuilder("Encoding{name=\""), this.name, "\"}");
    }
}
