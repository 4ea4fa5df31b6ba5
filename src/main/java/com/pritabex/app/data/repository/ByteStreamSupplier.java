/*
 * Hands out a new ByteArrayInputStream over the held byte array on each invoke, so one supplier
 * can give several independent readers of the same bytes.
 */
package com.pritabex.app.data.repository;

import java.io.ByteArrayInputStream;

import kotlin.jvm.functions.Function0;

public final class ByteStreamSupplier implements Function0 {
    public final int mode;
    public final byte[] bytes;
    public ByteStreamSupplier(byte[] bArr, int i) { this.mode = i; this.bytes = bArr; }
    @Override
    public final Object invoke() {
        // Mode 0 and every other mode build the same stream, so the mode never changes the result.
        switch (this.mode) {
            case 0: {
                return new ByteArrayInputStream(this.bytes);
            }
            default: {
                return new ByteArrayInputStream(this.bytes);
            }
        }
    }
}
