/*
 * Declares, for the singleton component, a method taking ExportWorkerEntryPoint and returning a
 * WorkerAssistedFactory, tied to SyncWorker through OriginatingElement.
 */
package com.pritabex.app.service;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.hilt.InstallIn;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.components.SingletonComponent;

import app.transfer.ExportWorkerEntryPoint;

@InstallIn({SingletonComponent.class})
@OriginatingElement(topLevelClass = SyncWorker.class)
public interface SyncWorker_HiltModule {
    WorkerAssistedFactory bind(ExportWorkerEntryPoint exportWorkerEntryPoint);
}
