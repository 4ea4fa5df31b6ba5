package app.analytics.core;

import java.util.Map;

/**
 * An error that can be sent in its map form.
 */
public interface SendError {
    Map<String, Object> asMap();
}
