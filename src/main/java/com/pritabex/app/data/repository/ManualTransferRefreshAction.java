/*
 * Applies one hold-state update to either the inbox or the outbox side of a ClipSyncHost, picked
 * by isInbox. invoke selects that side's held-flag flow, transfer-id flow and reason holder, then
 * writes them in a fixed order: flag, then id, then reason.
 */
package com.pritabex.app.data.repository;

import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ManualTransferRefreshAction implements Function0 {

    public final boolean isInbox;
    public final ClipSyncHost owner;
    public final boolean held;
    public final String transferId;

    public ManualTransferRefreshAction(boolean isInbox, ClipSyncHost owner, boolean held, String transferId) {
        this.isInbox = isInbox;
        this.owner = owner;
        this.held = held;
        this.transferId = transferId;
    }

    @Override
    public final Object invoke() {
        solicitHeld(isInbox, owner, held, transferId);
        return Unit.INSTANCE;
    }

    private void solicitHeld(boolean isInbox, ClipSyncHost owner, boolean held, String transferId) {
        kotlinx.coroutines.flow.MutableStateFlow destinationFlow;
        kotlinx.coroutines.flow.MutableStateFlow callback;
        AtomicReference holder;
        // The same isInbox test picks all three targets, so an inbox update never touches outbox
        // state and an outbox update never touches inbox state.
        if (isInbox) {
            destinationFlow = owner.pausedFlow;
        } else {
            destinationFlow = owner.eventFlow;
        }

        if (isInbox) {
            callback = owner.dataFlow;
        } else {

            callback =  owner.outboxMessageFlow;
        }

        if (isInbox) {
            holder = owner.lastError2;
        } else {
            holder = owner.downloadStatusReason;
        }
        // When the transfer is held, the id is stored after passing through normalizeCategory;
        // when it is not held, the id becomes null so the flow no longer names a transfer.
        if (held) {
            transferId = RepositoryHelpers.INSTANCE.normalizeCategory(transferId);
        } else {
            transferId = null;
        }
        destinationFlow.setValue(held);
        callback.setValue(transferId);
        // Releasing the hold clears any stored reason.
        if (!held) {
            holder.set(null);
        } else {
            // The reason reads back the id just written to the id flow, which is why that write
            // has to come first.
            ClipSyncHost.updateReasonOnce(holder, isInbox ? "manual_transfer_inbox_refresh_held" :  "manual_transfer_outbox_refresh_held", (String)callback.getValue());
        }

    }
}
