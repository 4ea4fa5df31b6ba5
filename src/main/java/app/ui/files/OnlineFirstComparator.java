/*
 * Orders devices so online ones come before offline ones, by comparing the arguments' online flags
 * in reverse. For example, an online a and an offline b give compareValues(false, true), which is
 * negative, so a sorts first.
 */
package app.ui.files;

import com.pritabex.app.data.db.CachedDevice;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class OnlineFirstComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        return ComparisonsKt.compareValues(Boolean.valueOf(((CachedDevice) obj2).isOnline()), Boolean.valueOf(((CachedDevice) obj).isOnline()));
    }
}
