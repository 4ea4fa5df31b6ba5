/*
 * A ServiceHolder built from a TransferComponent that adds nothing beyond the superclass
 * constructor.
 */
package com.pritabex.app.data.repository;

public final class PrimaryTransferState extends ServiceHolder {
    public PrimaryTransferState(TransferComponent transferComponent) { super(transferComponent); }
}
