/*
 * Shared constants: a set of five transfer status names, and patterns for SHA-256 hex digests and
 * scope ids.
 */
package com.pritabex.app.data.repository;

import java.util.Set;

import kotlin.collections.SetsKt;
import kotlin.text.Regex;

public abstract class TransferStatusConstants {

    public static final Set terminalStates = SetsKt.setOf(new String[]{
            "delivered",
            "withdrawn",
            "expired",
            "storage_lost",
            "legacy_unavailable"
    });

    /**
     * With Regex.matches this requires exactly 64 hex digits of either case across the whole
     * input; containsMatchIn would also accept longer text that contains 64 such digits.
     */
    public static final Regex sha256Pattern = new Regex("[0-9a-fA-F]{64}");

    /**
     * Accepts 1 to 128 letters, digits, underscores or hyphens, with the same difference between
     * whole-input and partial matching.
     */
    public static final Regex scopeIdPattern = new Regex("[a-zA-Z0-9_-]{1,128}");
}
