/*
 * Deferred action over a BatchRepository and one ClipboardSelection. Index 0 registers the
 * selection and returns the batch source's reload result, while every other index passes the
 * selection to selectionHandler.handle and returns its result.
 */
package com.pritabex.app.data.repository;

import kotlin.jvm.functions.Function0;

public final class SwitchedRepositoryTask implements Function0 {

    public final int caseIndex;
    public final BatchRepository owner;
    public final ClipboardSelection item;


    public SwitchedRepositoryTask(BatchRepository owner, ClipboardSelection item, int caseIndex) {
        this.caseIndex = caseIndex;
        this.owner = owner;
        this.item = item;
    }

    @Override
    public Object invoke() {
        switch (caseIndex) {
            case 2: {
                return owner.selectionHandler.handle(item);
            }
            case 1: {
                return owner.selectionHandler.handle(item);
            }
            case 3: {
                return owner.selectionHandler.handle(item);
            }
            case 0: {
                // Registration comes first, so the reload starts only after register has returned.
                owner.selectionHandler.register(item);
                return owner.batchSource.reload();

            }
            case 4: {
                return owner.selectionHandler.handle(item);
            }
            default: {
                    return owner.selectionHandler.handle(item);
            }
        }

    }
}
