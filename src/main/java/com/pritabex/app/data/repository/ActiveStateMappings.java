/*
 * Builds, once at class load, a table sized to ActivityState's value count whose slots 0, 1 and 2
 * hold case numbers 1, 2 and 3, read by switch code through $EnumSwitchMapping$0.
 */
package com.pritabex.app.data.repository;

// Ordinal lookup table used by switches over ActivityState.
public abstract class ActiveStateMappings {
    public static final int[] $EnumSwitchMapping$0;

    static {
        int[] is = new int[ActivityState.values().length];
        // A NoSuchFieldError inside any single try leaves only that slot at 0, because every write
        // is guarded on its own.
        try {
            ActivityState activity = ActivityState.Active;
            is[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ActivityState activity = ActivityState.Active;
            is[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            ActivityState activity = ActivityState.Active;
            is[2] = 3;
        } catch (NoSuchFieldError e) {}
        $EnumSwitchMapping$0 = is;
    }
}
