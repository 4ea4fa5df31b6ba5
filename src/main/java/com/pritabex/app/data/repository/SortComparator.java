/*
 * Its kind picks what is compared: kind 0 orders manifest items by index, kinds 1 and 2 order
 * outbox items by the number after the last underscore of their file record id, and other kinds
 * order import metadata by creation time. Each branch casts both arguments, so a wrong type for
 * the kind throws ClassCastException.
 */
package com.pritabex.app.data.repository;

import com.pritabex.app.data.db.OutboxItem;
import com.pritabex.app.data.model.ManualTransferBatchManifestItem;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;
import kotlin.text.StringsKt;

public final class SortComparator implements Comparator {
    public final int kind;
    public SortComparator(int i) { this.kind = i; }
    @Override
    public final int compare(Object obj, Object obj2) {
        switch (this.kind) {
            case 0: {
                return ComparisonsKt.compareValues(((ManualTransferBatchManifestItem) obj).getIndex(), ((ManualTransferBatchManifestItem) obj2).getIndex());
            }
            case 1: {
                // An id like file_12 compares as 12, and an id with no underscore is parsed whole.
                // So file_9 sorts before file_10, and a non-numeric suffix makes parseInt throw
                // NumberFormatException.
                return ComparisonsKt.compareValues(Integer.parseInt(StringsKt.substringAfterLast(((OutboxItem) obj).getFileRecordId(), '_', ((OutboxItem) obj).getFileRecordId())), Integer.parseInt(StringsKt.substringAfterLast(((OutboxItem) obj2).getFileRecordId(), '_', ((OutboxItem) obj2).getFileRecordId())));
            }
            case 2: {
                return ComparisonsKt.compareValues(Integer.parseInt(StringsKt.substringAfterLast(((OutboxItem) obj).getFileRecordId(), '_', ((OutboxItem) obj).getFileRecordId())), Integer.parseInt(StringsKt.substringAfterLast(((OutboxItem) obj2).getFileRecordId(), '_', ((OutboxItem) obj2).getFileRecordId())));
            }
            default: {
                return ComparisonsKt.compareValues(((SecureShareImportMetadata) obj).getCreatedAtUnixMs(), ((SecureShareImportMetadata) obj2).getCreatedAtUnixMs());
            }
        }
    }
}
