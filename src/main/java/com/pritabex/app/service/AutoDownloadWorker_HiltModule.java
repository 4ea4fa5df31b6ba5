/*
 * Declares, for the singleton component, a method taking SyncWorkerEntryPoint and returning a
 * WorkerAssistedFactory, tied to AutoDownloadWorker through OriginatingElement.
 */
package com.pritabex.app.service;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.hilt.InstallIn;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.components.SingletonComponent;

import app.transfer.SyncWorkerEntryPoint;

@InstallIn({SingletonComponent.class})
@OriginatingElement(topLevelClass = AutoDownloadWorker.class)
public interface AutoDownloadWorker_HiltModule {
    WorkerAssistedFactory bind(SyncWorkerEntryPoint syncWorkerEntryPoint);
}
