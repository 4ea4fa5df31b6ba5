package app.transfer;

/**
 * Declares no members; everything comes from c_2.
 */
public interface SyncWorkerEntryPoint extends androidx.hilt.work.c_2 {}
