/*
 * Deferred action that calls verifySession on a ManualTransferE2eRepository for one
 * AccountDeviceScope and returns Unit.
 */
package com.pritabex.app.data.repository;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ReleaseTask  implements Function0<Unit> {

    public final int caseIndex;
    public final ManualTransferE2eRepository owner;
    public final AccountDeviceScope entry;


    public ReleaseTask(ManualTransferE2eRepository fileUploader, AccountDeviceScope entry, int caseIndex) {
        this.caseIndex = caseIndex;
        this.owner = fileUploader;
        this.entry = entry;
    }

    @Override
    public Unit invoke() {

        // Every caseIndex value, including unexpected ones, reaches the same verifySession call,
        // so the index does not change the behaviour.
        switch (this.caseIndex) {
            case 0:
                this.owner.verifySession(entry);
                return Unit.INSTANCE;
            case 1:
                this.owner.verifySession(entry);
                return Unit.INSTANCE;
            default:
                this.owner.verifySession(entry);
                return Unit.INSTANCE;
        }
    }
}
