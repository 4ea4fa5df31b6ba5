/*
 * Builds two switch lookup tables at class load, one sized to PresenceState's value count and one
 * to RevisionState's. Switch code then maps a slot to a case number through $EnumSwitchMapping$0
 * and $EnumSwitchMapping$1.
 */
package com.pritabex.app.data.repository;

import model.PresenceState;
import model.RevisionState;

// Ordinal lookup tables used by switches over PresenceState and RevisionState.
public abstract class StatusEnumMappings {
    public static final int[] $EnumSwitchMapping$0;
    public static final int[] $EnumSwitchMapping$1;

    static {
        int[] is = new int[PresenceState.values().length];
        try {
            PresenceState presence = PresenceState.Missing;
            is[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            PresenceState presence = PresenceState.Missing;
            // The PresenceState slots are filled out of order: slot 2 gets case 2 and slot 1 gets
            // case 3, so a switch reading this table takes the third branch for slot 1.
            is[2] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            PresenceState presence = PresenceState.Missing;
            is[1] = 3;
        } catch (NoSuchFieldError e) {}
        $EnumSwitchMapping$0 = is;
        int[] is1 = new int[RevisionState.values().length];
        try {
            RevisionState revision = RevisionState.Current;
            // The RevisionState table fills only slots 0 and 1, with cases 1 and 2; any further
            // slot stays 0.
            is1[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            RevisionState revision = RevisionState.Current;
            is1[1] = 2;
        } catch (NoSuchFieldError e) {}
        $EnumSwitchMapping$1 = is1;
    }
}
