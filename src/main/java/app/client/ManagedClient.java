package app.client;

import app.api.ApiClient;

public interface ManagedClient extends ApiClient {
    /**
     * Lets callers ask this client to connect before they use it.
     */
    public abstract void ensureConnected();
}
