/*
 * Passes second before first to compareValues, so for (offline, online) it computes
 * compareValues(true, false) > 0, and online sorts first.
 */
package app.clipboard;

import com.pritabex.app.data.db.CachedDevice;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

// Orders online devices before offline ones.
public final class CachedDeviceOnlineComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        return ComparisonsKt.compareValues(((CachedDevice) second).isOnline(), ((CachedDevice) first).isOnline());
    }
}
