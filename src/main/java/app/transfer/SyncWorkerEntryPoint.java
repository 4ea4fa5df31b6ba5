package app.transfer;

/**
 * Declares no members; everything comes from WorkerAssistedFactory.
 */
public interface SyncWorkerEntryPoint extends androidx.hilt.work.WorkerAssistedFactory {}
