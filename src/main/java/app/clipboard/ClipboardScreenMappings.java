/*
 * Builds two ordinal-to-label tables once at class load: SyncState ordinals 0 to 5 map to 1 to 6,
 * and ApplyResult ordinals 0 and 1 map to 1 and 2.
 */
package app.clipboard;

import com.pritabex.app.auth.ApplyResult;
import com.pritabex.app.data.repository.SyncState;

// Maps enum ordinals to switch case labels.
public abstract class ClipboardScreenMappings {
    public static final int[] $EnumSwitchMapping$0;
    public static final int[] $EnumSwitchMapping$1;

    static {
        int[] stateMapping = new int[SyncState.values().length];
        stateMapping[0] = 1;
        stateMapping[1] = 2;
        stateMapping[2] = 3;
        stateMapping[3] = 4;
        stateMapping[4] = 5;
        stateMapping[5] = 6;
        $EnumSwitchMapping$0 = stateMapping;
        // Each table is sized by its own enum, so any slots beyond the ones set here stay 0.
        int[] resultMapping = new int[ApplyResult.values().length];
        resultMapping[0] = 1;
        resultMapping[1] = 2;
        $EnumSwitchMapping$1 = resultMapping;
    }
}
