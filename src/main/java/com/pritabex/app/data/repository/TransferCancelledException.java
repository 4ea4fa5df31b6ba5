/*
 * A CancellationException subtype with a message, so any catch for CancellationException also
 * catches it.
 */
package com.pritabex.app.data.repository;

import java.util.concurrent.CancellationException;

public final class TransferCancelledException extends CancellationException {
    public TransferCancelledException(String message) { super(message); }
}
