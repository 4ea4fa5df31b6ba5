/*
 * Builds, once at class load, a table sized to AcceptanceState's value count whose slots 0, 1 and
 * 2 hold the case numbers 1, 2 and 3, which switch code reads from $EnumSwitchMapping$0 to choose
 * a branch.
 */
package com.pritabex.app.data.repository;

// Ordinal lookup table used by switches over AcceptanceState.
public abstract class AcceptedStateMappings {
    public static final int[] $EnumSwitchMapping$0;

    static {
        int[] is = new int[AcceptanceState.values().length];
        // Each write has its own try, so a NoSuchFieldError on the constant leaves that slot at 0
        // and the later slots are still filled.
        try {
            AcceptanceState acceptance = AcceptanceState.Accepted;
            is[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            AcceptanceState acceptance = AcceptanceState.Accepted;
            is[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            AcceptanceState acceptance = AcceptanceState.Accepted;
            is[2] = 3;
        } catch (NoSuchFieldError e) {}
        $EnumSwitchMapping$0 = is;
    }
}
