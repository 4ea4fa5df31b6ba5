package app.analytics.events;

/**
 * What a {@link app.analytics.api.Session} is given by setListener; no caller asks it for more.
 */
public interface SessionEventListener {
}
