package com.pritabex.app.data.repository;

/**
 * Singleton with no state; asFailure gives the failure this outcome stands for.
 */
public final class DefaultConfigProvider implements ConfigProvider {

    public static final DefaultConfigProvider instance = new DefaultConfigProvider();

    @Override
    public final FailureResult asFailure() {
        // The session changed while the participant was resolved.
        return new FailureResult("session_changed", false);
    }
}
