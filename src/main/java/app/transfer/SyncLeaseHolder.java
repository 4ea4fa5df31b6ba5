package app.transfer;

/** Holds a foreground transfer lease. */
public final class SyncLeaseHolder {
    /**
     * Mutable and unsynchronized; null until a lease is assigned.
     */
    public ForegroundTransferLease lease;
}
