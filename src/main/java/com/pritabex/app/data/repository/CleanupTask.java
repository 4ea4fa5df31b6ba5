/*
 * Clears the repository's pending grant when invoked; mode 1 also empties grantCache. It returns
 * Unit so it fits where a Kotlin Function0 is expected, such as the scheduler call in
 * ClipboardGrantTask.
 */
package com.pritabex.app.data.repository;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class CleanupTask implements Function0 {
    public final int mode;
    public final ContactGrantRepository repository;
    public CleanupTask(ContactGrantRepository contactGrantRepository, int i) { this.mode = i; this.repository = contactGrantRepository; }
    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0: {
                this.repository.pendingGrant.setValue(null);
                return Unit.INSTANCE;
            }
            case 1: {
                ContactGrantRepository contactGrantRepository = this.repository;
                contactGrantRepository.pendingGrant.setValue(null);
                // Only mode 1 empties grantCache; mode 0 and any other mode leave the cache as it
                // is.
                contactGrantRepository.grantCache.clear();
                return Unit.INSTANCE;
            }
            default: {
                this.repository.pendingGrant.setValue(null);
                return Unit.INSTANCE;
            }
        }
    }
}
