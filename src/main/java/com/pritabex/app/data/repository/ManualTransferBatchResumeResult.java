/*
 * Immutable pair of flags for a manual batch resume: whether the batches succeeded, and whether
 * single transfers may go on. equals compares both flags, and hashCode combines both, so it stays
 * consistent with equals.
 */
package com.pritabex.app.data.repository;

public final class ManualTransferBatchResumeResult {
    public final boolean allowSingleTransfers;
    public final boolean batchesSucceeded;


    public ManualTransferBatchResumeResult(boolean batchesSucceeded, boolean allowSingleTransfers) {
        this.batchesSucceeded = batchesSucceeded;
        this.allowSingleTransfers = allowSingleTransfers;
    }


    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ManualTransferBatchResumeResult)) {
            return false;
        }
        ManualTransferBatchResumeResult manualTransferBatchResumption = (ManualTransferBatchResumeResult) other;
        if (this.batchesSucceeded != manualTransferBatchResumption.batchesSucceeded) {
            return false;
        }
        if (this.allowSingleTransfers != manualTransferBatchResumption.allowSingleTransfers) {
            return false;
        }
        return true;
    }


    public int hashCode() {
        // Boolean.hashCode gives 1231 for true and 1237 for false, so batchesSucceeded=true with
        // allowSingleTransfers=false hashes to 1231*31 + 1237 = 39398; swapping the flags gives a
        // different hash.
        return Boolean.hashCode(this.allowSingleTransfers) + (Boolean.hashCode(this.batchesSucceeded) * 31);
    }

    public String toString() {
        return "ManualTransferBatchResumeResult(batchesSucceeded=" + this.batchesSucceeded + ", allowSingleTransfers=" + this.allowSingleTransfers + ")";
    }
}
