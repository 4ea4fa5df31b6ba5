/*
 * Opens an InputStream for a content Uri through the ContentResolver on each invoke. Modes 0 to 2
 * return whatever openInputStream gives, null included. Any other mode turns a null result into an
 * ApiException coded source_unreadable. Exceptions from the resolver leave through sneakyThrow
 * with their original type.
 */
package com.pritabex.app.data.repository;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.InputStream;

import kotlin.jvm.functions.Function0;

public final class ContentStreamSupplier implements Function0 {
    public final int mode;
    public final ContentResolver resolver;
    public final Uri uri;
    public ContentStreamSupplier(ContentResolver contentResolver, Uri uri, int i) { this.mode = i; this.resolver = contentResolver; this.uri = uri; }
    @Override
    public final Object invoke() {
        try {
            switch (this.mode) {
                case 0: {
                    return this.resolver.openInputStream(this.uri);
                }
                case 1: {
                    return this.resolver.openInputStream(this.uri);
                }
                case 2: {
                    return this.resolver.openInputStream(this.uri);
                }
                default: {
                    InputStream inputStreamOpenInputStream = this.resolver.openInputStream(this.uri);
                    if (inputStreamOpenInputStream == null) {
                        throw new ApiException("source_unreadable", false, "The selected file cannot be opened. Select it again.", null);
                    } else {
                        return inputStreamOpenInputStream;
                    }
                }
            }
        } catch (Throwable th) {
            // Catching Throwable lets invoke fit Function0, which declares no checked exceptions,
            // while a FileNotFoundException from openInputStream still reaches the caller
            // unwrapped.
            throw sneakyThrow(th);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast keeps the thrown object's type and stack trace; the RuntimeException
        // return type only lets callers write throw.
        throw (T) thrown;
    }
}
