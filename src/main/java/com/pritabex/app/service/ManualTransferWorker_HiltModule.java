/*
 * Declares, for the singleton component, a method taking UploadWorkerEntryPoint and returning a
 * WorkerAssistedFactory, tied to ManualTransferWorker through OriginatingElement.
 */
package com.pritabex.app.service;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.hilt.InstallIn;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.components.SingletonComponent;

import app.transfer.UploadWorkerEntryPoint;

@InstallIn({SingletonComponent.class})
@OriginatingElement(topLevelClass = ManualTransferWorker.class)
public interface ManualTransferWorker_HiltModule {
    WorkerAssistedFactory bind(UploadWorkerEntryPoint uploadWorkerEntryPoint);
}
