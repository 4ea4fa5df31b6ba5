/*
 * An IllegalStateException that carries only a caller-supplied message and no cause.
 */
package com.pritabex.app.data.repository;

public final class IllegalStateMessageException extends IllegalStateException {
    public IllegalStateMessageException(String message) { super(message); }
}
