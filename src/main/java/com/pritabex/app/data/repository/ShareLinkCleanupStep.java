/*
 * Deferred step that submits one TransferEvent to the owning ShareLinkRepository's e2eKeyStore.
 * The event is built from the transfer id, the request's target id and label, a name, and the size
 * from BatchSizeInfo. The constructor stores only references, so sizeBytes and the request fields
 * are read when invoke runs, not when the step is created.
 */
package com.pritabex.app.data.repository;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ShareLinkCleanupStep implements Function0 {

    public final int caseIndex;
    public final String name;
    public final BatchSizeInfo source;
    public final ShareLinkRepository owner;
    public final String transferId;
    public final ShareLinkRequest item;


    public ShareLinkCleanupStep(ShareLinkRepository shareLinkReq, String transferId, ShareLinkRequest ctx, String name, BatchSizeInfo source, int caseIndex) {
        this.caseIndex = caseIndex;
        this.owner = shareLinkReq;
        this.transferId = transferId;
        this.item = ctx;
        this.name = name;
        this.source = source;
    }

    @Override
    public final Object invoke() {
        // Both branches build and submit the same event, so caseIndex does not change what is
        // sent.
        switch (this.caseIndex) {
            case 0: {
                E2eKeyStore e2eKeyStore = this.owner.e2eKeyStore;
                ShareLinkRequest shareLinkRequest = this.item;
                // The arguments go in this order: transfer id, target id, name, size in bytes,
                // label.
                e2eKeyStore.submit(new TransferEvent(
                        this.transferId,
                        shareLinkRequest.target.getId(),
                        this.name,
                        this.source.sizeBytes,
                        shareLinkRequest.label)
                );
                return Unit.INSTANCE;
            }
            default: {

                E2eKeyStore e2eKeyStore = this.owner.e2eKeyStore;
                ShareLinkRequest shareLinkRequest = this.item;
                e2eKeyStore.submit(new TransferEvent(
                        this.transferId,
                        shareLinkRequest.target.getId(),
                        this.name,
                        this.source.sizeBytes,
                        shareLinkRequest.label)
                );
                return Unit.INSTANCE;
            }
        }


    }
}
