package com.pritabex.app.data.repository;

import util.StringConcat;

public final class ClipboardRecentHttpException extends IllegalStateException {

    public final int statusCode;

    /**
     * The status is kept as a field besides appearing in the message.
     */
    public ClipboardRecentHttpException(int statusCode) {
        super(StringConcat.prefixed(statusCode, "clipboardRecent HTTP "));
        this.statusCode = statusCode;
    }
}
