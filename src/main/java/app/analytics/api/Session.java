/*
 * Contract for an analytics session with start, stop and reset, a UUID and user id, a listener
 * slot, and event logging; flush comes from Flushable.
 */
package app.analytics.api;

import java.util.Map;
import java.util.UUID;

import app.analytics.events.SessionEventListener;

public interface Session extends Flushable {
    boolean isActive();

    UUID getSessionId();

    void logEvent(String type, String payload, Map<String, Object> metadata, Map<String, Object> target, Map<String, Object> entity);

    void setListener(SessionEventListener listener);

    void setUserId(String value);

    void start();

    void stop();

    void reset();
}
