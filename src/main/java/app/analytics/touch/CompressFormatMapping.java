/*
 * Maps each Bitmap.CompressFormat ordinal to a switch case number, with JPEG 1, PNG 2, WEBP 3 and
 * every other format 0. Each assignment catches NoSuchFieldError, so a constant the running
 * platform lacks leaves its slot at 0.
 */
package app.analytics.touch;

import android.graphics.Bitmap;

public abstract class CompressFormatMapping {
    public static final int[] $EnumSwitchMapping$0;

    static {
        int[] mapping = new int[Bitmap.CompressFormat.values().length];
        try {
            mapping[Bitmap.CompressFormat.JPEG.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[Bitmap.CompressFormat.PNG.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[Bitmap.CompressFormat.WEBP.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $EnumSwitchMapping$0 = mapping;
    }
}
