package com.pritabex.app.data.repository;

/**
 * Single shared instance; asFailure gives the failure this outcome stands for.
 */
public final class FallbackConfigProvider implements ConfigProvider {

    public static final FallbackConfigProvider instance = new FallbackConfigProvider();

    @Override
    public final FailureResult asFailure() {
        // Nothing proved the participant of a current session.
        return new FailureResult("identity_proof_unavailable", false);
    }
}
