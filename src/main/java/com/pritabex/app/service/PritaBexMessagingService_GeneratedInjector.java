package com.pritabex.app.service;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

/**
 * Hilt calls this to inject PritaBexMessagingService's fields from the service component.
 */
@GeneratedEntryPoint
@InstallIn({ServiceComponent.class})
@OriginatingElement(topLevelClass = PritaBexMessagingService.class)
public interface PritaBexMessagingService_GeneratedInjector {
    void injectPritaBexMessagingService(PritaBexMessagingService pritaBexMessagingService);
}
