/*
 * Declares, for the singleton component, a method taking ShareWorkerEntryPoint and returning a
 * WorkerAssistedFactory, tied to VerifiedPushWorker through OriginatingElement.
 */
package com.pritabex.app.service;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.hilt.InstallIn;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.components.SingletonComponent;

import app.transfer.ShareWorkerEntryPoint;

@InstallIn({SingletonComponent.class})
@OriginatingElement(topLevelClass = VerifiedPushWorker.class)
public interface VerifiedPushWorker_HiltModule {
    WorkerAssistedFactory bind(ShareWorkerEntryPoint shareWorkerEntryPoint);
}
