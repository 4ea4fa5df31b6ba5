/*
 * Immutable toolbar action holding icon and label resource ids plus a Function1 callback for when
 * it is selected.
 */
package app.analytics.log;

import kotlin.jvm.functions.Function1;

public final class ToolbarAction {
    public final int labelRes;
    public final int iconRes;
    public final Function1 onSelected;

    /**
     * The icon id comes before the label id here, the reverse of the order the fields are declared
     * in.
     */
    public ToolbarAction(
            int actionIcon,
            int actionLabel,
            Function1 onSelected) {
        this.iconRes = actionIcon;
        this.labelRes = actionLabel;
        this.onSelected = onSelected;
    }
}
