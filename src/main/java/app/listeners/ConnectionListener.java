/*
 * Two callbacks: onBind gets a Context, a ServiceCallback and a SessionInfo, and onReady gets only
 * the SessionInfo.
 */
package app.listeners;

import android.content.Context;

import app.service.ServiceCallback;
import app.session.SessionInfo;

public interface ConnectionListener {
    public abstract void onBind(Context builder, ServiceCallback connector, SessionInfo client);

    public abstract void onReady(SessionInfo client);
}
