/*
 * Supplies the constant true under the HiltViewModelMap.KeySet qualifier, installed in
 * ActivityRetainedComponent; provide is static, so no instance is needed.
 */
package com.pritabex.app.ui.savedclips;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;

@InstallIn(ActivityRetainedComponent.class)
public final class SavedClipsViewModel_HiltModules$KeyModule {
  private SavedClipsViewModel_HiltModules$KeyModule() {}

  @HiltViewModelMap.KeySet
  public static boolean provide() {
    return true;
  }
}
