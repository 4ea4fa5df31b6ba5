/*
 * A state exception whose message is fixed, so its constructor takes no arguments.
 */
package com.pritabex.app.data.repository;

public final class RecoveredHistoryPolicyException extends IllegalStateException {
    public RecoveredHistoryPolicyException() { super("Recovered transfer history violates retained-operation policy"); }
}
