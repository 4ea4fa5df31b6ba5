/*
 * Subclasses build an ApiClient from a Context, a Looper, an upload store, a convert function,
 * callbacks and a listener, all supplied by the caller.
 */
package app.client;

import android.content.Context;
import android.os.Looper;

import app.api.ApiClient;
import app.api.ClientCallbacks;
import app.api.ClientListener;
import app.clipboard.codec.UploadIntentStore;

public abstract class ClientFactory extends io.sentry.config.a_2 {
    public abstract ApiClient createClient(Context context, Looper looper, UploadIntentStore store, Object convertFunction, ClientCallbacks handler, ClientListener eventListener);
}
