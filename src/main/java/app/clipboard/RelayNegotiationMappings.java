/*
 * Builds, once at class load, a table sized to RelayNegotiation's constant count, where ordinal i
 * maps to i + 1, so ordinal 3 gives label 4; unset slots stay 0.
 */
package app.clipboard;

import com.pritabex.app.data.repository.RelayNegotiation;

// Maps RelayNegotiation ordinals to switch case labels.
public abstract class RelayNegotiationMappings {
    public static final int[] $EnumSwitchMapping$0;

    static {
        int[] mapping = new int[RelayNegotiation.values().length];
        mapping[0] = 1;
        mapping[1] = 2;
        mapping[2] = 3;
        mapping[3] = 4;
        mapping[4] = 5;
        mapping[5] = 6;
        $EnumSwitchMapping$0 = mapping;
    }
}
