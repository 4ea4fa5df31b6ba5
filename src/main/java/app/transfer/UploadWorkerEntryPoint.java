package app.transfer;

/**
 * Adds nothing beyond c_2; it exists only as a type.
 */
public interface UploadWorkerEntryPoint extends androidx.hilt.work.c_2 {}
