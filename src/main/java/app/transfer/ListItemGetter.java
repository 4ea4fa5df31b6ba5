/*
 * Looks up an element of a captured list by index and returns null. Its only outward effect is the
 * exception List.get raises when the index is out of range.
 */
package app.transfer;

import java.util.List;

import kotlin.jvm.functions.Function1;

/** Reads the item at the given index of the captured list and yields null. */
public final class ListItemGetter implements Function1 {
    private final int kind; private final List<?> list;
    public ListItemGetter(List<?> list, int kind) { this.kind = kind; this.list = list; }
    /**
     * The index may be any Number and is truncated by intValue, so 2.7 reads element 2. Every kind
     * performs the same lookup.
     */
    @Override public Object invoke(Object index) { int value = ((Number) index).intValue(); switch (kind) { case 0: list.get(value); break; case 1: list.get(value); break; case 2: list.get(value); break; case 3: list.get(value); break; case 4: list.get(value); break; case 5: list.get(value); break; case 6: list.get(value); break; case 7: list.get(value); break; case 8: list.get(value); break; case 9: list.get(value); break; case 10: list.get(value); break; case 11: list.get(value); break; default: list.get(value); break; } return null; }
}
