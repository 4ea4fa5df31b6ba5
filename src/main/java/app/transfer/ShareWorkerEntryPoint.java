/*
 * Member-less type that extends the assisted worker factory contract.
 */
package app.transfer;

public interface ShareWorkerEntryPoint extends androidx.hilt.work.WorkerAssistedFactory {}
