/*
 * Defers a key rotation. On invoke it fetches the ContactClipboardKeyStore from the repository's
 * keyStore, rather than at construction, and passes the stored key, label, offset, size and flag
 * to rotateKeys, returning that call's result.
 */
package com.pritabex.app.data.repository;

import kotlin.jvm.functions.Function0;

import app.trust.ContactClipboardKeyStore;

public final class RecordWriteTask implements Function0 {
    public final String key;
    public final String label;
    public final long offset;
    public final long size;
    public final boolean flag;
    public final ContactGrantRepository repository;
    public RecordWriteTask(ContactGrantRepository contactGrantRepository, String key, String label, long j, long j2, boolean z) { this.repository = contactGrantRepository; this.key = key; this.label = label; this.offset = j; this.size = j2; this.flag = z; }
    @Override
    public final Object invoke() { return ((ContactClipboardKeyStore) this.repository.keyStore.get()).rotateKeys(this.key, this.label, this.offset, this.size, this.flag); }
}
