package com.pritabex.app;

import dagger.hilt.InstallIn;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedEntryPoint;

/**
 * Hilt calls this to inject PritaBexApp's fields from the singleton component.
 */
@GeneratedEntryPoint
@InstallIn({SingletonComponent.class})
@OriginatingElement(topLevelClass = PritaBexApp.class)
public interface PritaBexApp_GeneratedInjector {
    void injectPritaBexApp(PritaBexApp pritaBexApp);
}
