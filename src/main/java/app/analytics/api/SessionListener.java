/*
 * Callback that receives a Session instance and each change of an enabled flag.
 */
package app.analytics.api;

public interface SessionListener {
    void onSession(Session session);
    void onEnabledChanged(boolean enabled);
}
