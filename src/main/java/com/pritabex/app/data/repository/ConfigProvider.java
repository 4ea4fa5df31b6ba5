package com.pritabex.app.data.repository;

/**
 * The participant resolution of the contact-clipboard key repository: ResolvedParticipant names
 * the participant, the singleton providers in this package name none and stand for a failure.
 */
public interface ConfigProvider {
    FailureResult asFailure();
}
