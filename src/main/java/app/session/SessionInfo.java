package app.session;

/**
 * The session a {@link app.listeners.ConnectionListener} is handed in onBind and onReady.
 */
public interface SessionInfo {
}
