/*
 * Lazily creates one shared AppDatabase and returns that same instance to every caller of
 * getDatabase.
 */
package app.cache;

import android.content.Context;

import com.pritabex.app.data.db.AppDatabase;
import com.pritabex.app.di.AppModule;

public final class DatabaseProvider {

    public static final DatabaseProvider INSTANCE = new DatabaseProvider();
    public AppDatabase database = null;

    /**
     * Thread-safe singleton getter.
     */
    public static AppDatabase getDatabase(final Context context) {
        DatabaseProvider provider = INSTANCE;
        AppDatabase result;
        // The null check and the creation both run under INSTANCE's lock, so concurrent first
        // calls build only one database.
        synchronized (provider) {
            if (provider.database == null) {
                // Prefers the application context so the singleton does not hold on to a
                // shorter-lived context, and falls back to the given one when that returns null.
                Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
                provider.database = AppModule.INSTANCE.provideDatabase(appContext);
            }
            result = provider.database;
        }
        return result;
    }
}
