package com.pritabex.app.service;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

/**
 * Hilt calls this to inject PasteToPritaBexActivity's fields from the activity component.
 */
@GeneratedEntryPoint
@InstallIn({ActivityComponent.class})
@OriginatingElement(topLevelClass = PasteToPritaBexActivity.class)
public interface PasteToPritaBexActivity_GeneratedInjector {
    void injectPasteToPritaBexActivity(PasteToPritaBexActivity pasteToPritaBexActivity);
}
