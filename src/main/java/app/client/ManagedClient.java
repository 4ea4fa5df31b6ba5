/*
 * Adds an ensureConnected call to the Play services Api.Client contract.
 */
package app.client;

import com.google.android.gms.common.api.Api;

public interface ManagedClient extends Api.Client {
    public abstract void ensureConnected();
}
