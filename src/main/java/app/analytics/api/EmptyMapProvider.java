/*
 * Implements SendError with no attributes: asMap returns Kotlin's shared, read-only empty map.
 */
package app.analytics.api;

import java.util.Map;

import app.analytics.core.SendError;
import kotlin.collections.MapsKt;

public final class EmptyMapProvider implements SendError {
    @Override
    public final Map<String, Object> asMap() {
        return MapsKt.emptyMap();
    }
}
