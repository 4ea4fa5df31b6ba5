/*
 * A Function0 that defers one of two tokenStore lookups for a fixed Account, with caseIndex, set
 * at construction, choosing which lookup invoke runs on each call.
 */
package com.pritabex.app.data.repository;

import app.auth.Account;
import app.auth.ScopeEntry;
import kotlin.jvm.functions.Function0;

public final class CachedWriteState implements Function0 {

    public final int caseIndex;
    public final ClipboardRepository owner;
    public final Account key;


    public CachedWriteState(ClipboardRepository clipboardRepository, Account account, int caseIndex) {
        this.caseIndex = caseIndex;
        this.owner = clipboardRepository;
        this.key = account;
    }

    @Override
    public Object invoke() {
        switch (this.caseIndex) {

            case 0: {
                // Index 0 yields the pending publish entry's payload as Base64, or null when
                // tokenStore has no pending entry for this account.
                ScopeEntry scopeEntry = owner.tokenStore.pendingPublishFor(key);
                return scopeEntry != null ? scopeEntry.getPayloadBase64() : null;
            }
            // Any other index returns whether key is still tokenStore's current identity.
            default:
                return owner.tokenStore.isIdentityCurrent(key);
        }
    }


}
