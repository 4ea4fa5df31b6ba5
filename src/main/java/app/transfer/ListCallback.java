package app.transfer;

import java.util.List;

import kotlin.jvm.functions.Function1;

/**
 * The key of a lazy list's item: the captured key selector applied to the item at the given index
 * of the captured list (what {@code items(list, key = selector)} hands the lazy list).
 */
public final class ListCallback implements Function1<Object, Object> {
    private final int kind; private final Function1 keySelector; private final List<?> list;
    public ListCallback(int kind, Function1 keySelector, List<?> list) { this.kind = kind; this.keySelector = keySelector; this.list = list; }
    /** Every kind performs the same lookup. An index outside the list throws IndexOutOfBoundsException. */
    @Override public Object invoke(Object index) { return keySelector.invoke(list.get(((Number) index).intValue())); }
}
