package app.service;

/**
 * The callback a {@link app.listeners.ConnectionListener} is handed in onBind.
 */
public interface ServiceCallback {
}
