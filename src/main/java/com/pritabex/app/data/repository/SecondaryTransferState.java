/*
 * Another ServiceHolder over a TransferComponent, a type distinct from PrimaryTransferState.
 */
package com.pritabex.app.data.repository;

public final class SecondaryTransferState extends ServiceHolder {
    public SecondaryTransferState(TransferComponent transferComponent) { super(transferComponent); }
}
