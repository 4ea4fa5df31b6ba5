/*
 * Generated entry point in the service component; Hilt calls its method to inject the fields of
 * the SyncForegroundService instance passed in.
 */
package com.pritabex.app.service;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@GeneratedEntryPoint
@InstallIn({ServiceComponent.class})
@OriginatingElement(topLevelClass = SyncForegroundService.class)
public interface SyncForegroundService_GeneratedInjector {
    void injectSyncForegroundService(SyncForegroundService syncForegroundService);
}
