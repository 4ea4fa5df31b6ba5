/*
 * Hilt entry point installed in ActivityComponent whose single method performs member injection on
 * a given CopyClipActivity; OriginatingElement links it to that activity class.
 */
package com.pritabex.app.widget;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(
    topLevelClass = CopyClipActivity.class
)
@GeneratedEntryPoint
@InstallIn(ActivityComponent.class)
public interface CopyClipActivity_GeneratedInjector {
  void injectCopyClipActivity(CopyClipActivity copyClipActivity);
}
