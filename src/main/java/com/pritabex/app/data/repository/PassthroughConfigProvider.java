package com.pritabex.app.data.repository;

/**
 * Shared singleton; asFailure gives the failure this outcome stands for.
 */
public final class PassthroughConfigProvider implements ConfigProvider {

    public static final PassthroughConfigProvider instance = new PassthroughConfigProvider();

    @Override
    public final FailureResult asFailure() {
        // No valid participant id for this account.
        return new FailureResult("participant_unavailable", false);
    }
}
