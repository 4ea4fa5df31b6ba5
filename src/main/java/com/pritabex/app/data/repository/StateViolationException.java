/*
 * An IllegalStateException that carries only a caller-supplied message and no cause.
 */
package com.pritabex.app.data.repository;

public final class StateViolationException extends IllegalStateException {
    public StateViolationException(String message) { super(message); }
}
