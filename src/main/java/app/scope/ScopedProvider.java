package app.scope;

import javax.inject.Provider;

/**
 * A {@link Provider} that asks its factory once and then hands out the cached value.
 * Double-checked locking keeps the first call thread-safe; the factory is dropped afterwards.
 */
public final class ScopedProvider implements Provider {
    public static final Object UNINITIALIZED = new Object();
    public volatile ProviderFactory delegate;
    public volatile Object cachedValue;

    public static Provider of(ProviderFactory factory) {
        // A provider that is already scoped is returned as is, so its value is not wrapped in a
        // second cache.
        if (!((Object) factory instanceof ScopedProvider)) {
            ScopedProvider provider = new ScopedProvider();
            // A sentinel marks "not yet computed" instead of null, so a factory that returns null
            // is still cached and never called again.
            provider.cachedValue = UNINITIALIZED;
            provider.delegate = factory;
            return provider;
        } else {
            return factory;
        }
    }

    @Override
    public final Object get() {
        // This fast path reads the volatile field once and takes no lock after the first value is
        // stored.
        Object result = cachedValue;
        if (result == UNINITIALIZED) {
            synchronized (this) {
                result = cachedValue;
                if (result == UNINITIALIZED) {
                    result = delegate.get();
                    // The factory may have re-entered this provider and stored a value already
                    Object currentInstance = cachedValue;
                    if (currentInstance != UNINITIALIZED && currentInstance != result) {
                        throw new IllegalStateException("Scoped provider was invoked recursively returning "
                                + "different results: " + currentInstance + " & " + result + ". This is likely "
                                + "due to a circular dependency.");
                    }
                    cachedValue = result;
                    // Clearing the factory lets it and whatever it holds be collected once the
                    // value is cached.
                    delegate = null;
                }
            }
        }
        return result;
    }
}
