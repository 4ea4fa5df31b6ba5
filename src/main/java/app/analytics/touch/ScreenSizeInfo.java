/*
 * Immutable value holding a screen's width, height and density, with equality, hashing and a text
 * form built from all three fields.
 */
package app.analytics.touch;

import app.common.ComposeNodeHelper;

public final class ScreenSizeInfo {
    public final int width;
    public final int height;
    public final float density;
    
    public ScreenSizeInfo(int w, int h, float d) {
        width = w; height = h; density = d;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ScreenSizeInfo)) {
            return false;
        }
        ScreenSizeInfo other = (ScreenSizeInfo) o;
        if (width != other.width) {
            return false;
        }
        if (height != other.height) {
            return false;
        }
        // Float.compare treats two NaN densities as equal and 0.0f and -0.0f as different, which
        // == would not do.
        return Float.compare(density, other.density) == 0;
    }

    @Override
    public final int hashCode() {
        int result = Integer.hashCode(width) * 31;
        int combined = ComposeNodeHelper.combineHash(height, result, 31);
        // Float.hashCode agrees with Float.compare equality, so objects that are equal under
        // equals also get the same hash.
        return Float.hashCode(density) + combined;
    }

    @Override
    public final String toString() {
        return ComposeNodeHelper.appendAndFinish(new StringBuilder("PostHogScreenSizeInfo(width=").append(width)
                .append(", height=").append(height).append(", density="), density, ')');
    }
}
