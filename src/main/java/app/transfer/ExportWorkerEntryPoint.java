/*
 * Marker interface that only inherits the assisted worker factory contract and adds no members.
 */
package app.transfer;

public interface ExportWorkerEntryPoint extends androidx.hilt.work.WorkerAssistedFactory {}
