/*
 * Generated entry point in the singleton component; Hilt calls its method to inject the fields of
 * the NotificationActionReceiver instance passed in.
 */
package com.pritabex.app.service;

import dagger.hilt.InstallIn;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedEntryPoint;

@GeneratedEntryPoint
@InstallIn({SingletonComponent.class})
@OriginatingElement(topLevelClass = NotificationActionReceiver.class)
public interface NotificationActionReceiver_GeneratedInjector {
    void injectNotificationActionReceiver(NotificationActionReceiver notificationActionReceiver);
}
