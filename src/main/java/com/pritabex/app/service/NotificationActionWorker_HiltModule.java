/*
 * Declares, for the singleton component, a method taking CleanupWorkerEntryPoint and returning a
 * WorkerAssistedFactory, tied to NotificationActionWorker through OriginatingElement.
 */
package com.pritabex.app.service;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.hilt.InstallIn;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.components.SingletonComponent;

import app.transfer.CleanupWorkerEntryPoint;

@InstallIn({SingletonComponent.class})
@OriginatingElement(topLevelClass = NotificationActionWorker.class)
public interface NotificationActionWorker_HiltModule {
    WorkerAssistedFactory bind(CleanupWorkerEntryPoint cleanupWorkerEntryPoint);
}
