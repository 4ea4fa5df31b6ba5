/*
 * Unchecked exception for a failed clipboardRecent HTTP call; the status code is kept both in a
 * field and in the message.
 */
package com.pritabex.app.data.repository;


public final class ClipboardRecentHttpException extends IllegalStateException {

    public final int statusCode;

    public ClipboardRecentHttpException(int statusCode) {
        super("clipboardRecent HTTP " + statusCode);
        this.statusCode = statusCode;
    }
}
