package app.trust

import com.pritabex.app.data.db.CachedDevice
import java.time.Instant

/** Breaks ties of the wrapped [comparator]: [kind] 0 by [ContactRole.order], 1 and 4 by lowercased device name,
 *  2 and 5 by device ID, any other kind by last-seen time, newest first (unparseable times last). */
class DeviceSortComparator(val comparator: Comparator<Any?>, val kind: Int) : Comparator<Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun compare(o1: Any?, o2: Any?): Int = when (kind) {
        0 -> {
            // The wrapped comparator always decides first; this tie-break runs only when it
            // returns 0.
            val byRole = (comparator as Comparator<Any?>).compare(o1, o2)
            if (byRole != 0) byRole else compareValues((o1 as ContactRole).order, (o2 as ContactRole).order)
        }
        1, 4 -> {
            val base = (comparator as Comparator<Any?>).compare(o1, o2)
            // Null names compare as empty strings, so unnamed devices sort before named ones, and
            // case is ignored.
            if (base != 0) base else compareValues((o1 as CachedDevice).deviceName?.lowercase().orEmpty(), (o2 as CachedDevice).deviceName?.lowercase().orEmpty())
        }
        2, 5 -> {
            val base = (comparator as Comparator<Any?>).compare(o1, o2)
            if (base != 0) base else compareValues((o1 as CachedDevice).deviceId, (o2 as CachedDevice).deviceId)
        }
        else -> {
            val byOnline = (comparator as Comparator<Any?>).compare(o1, o2)
            // Arguments are swapped so later times sort first; a time Instant.parse rejects
            // becomes Long.MIN_VALUE and sorts last.
            if (byOnline != 0) byOnline else compareValues(runCatching { Instant.parse((o2 as CachedDevice).lastSeenAtUtc).toEpochMilli() }.getOrDefault(Long.MIN_VALUE), runCatching { Instant.parse((o1 as CachedDevice).lastSeenAtUtc).toEpochMilli() }.getOrDefault(Long.MIN_VALUE))
        }
    }
}
