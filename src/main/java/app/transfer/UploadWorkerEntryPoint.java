package app.transfer;

/**
 * Adds nothing beyond WorkerAssistedFactory; it exists only as a type.
 */
public interface UploadWorkerEntryPoint extends androidx.hilt.work.WorkerAssistedFactory {}
