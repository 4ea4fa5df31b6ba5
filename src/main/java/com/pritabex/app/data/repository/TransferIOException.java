/*
 * Checked IOException subtype that carries only a message and no extra fields.
 */
package com.pritabex.app.data.repository;

import java.io.IOException;

public final class TransferIOException extends IOException {
    public TransferIOException(String msg) {
        super(msg);
    }
}
