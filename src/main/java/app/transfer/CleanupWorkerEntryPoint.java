/*
 * Marker type for a worker's assisted factory, declaring no members.
 */
package app.transfer;

public interface CleanupWorkerEntryPoint extends androidx.hilt.work.WorkerAssistedFactory {}
