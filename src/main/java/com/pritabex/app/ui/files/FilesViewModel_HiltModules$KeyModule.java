/*
 * Supplies the constant true under the HiltViewModelMap.KeySet qualifier, installed in
 * ActivityRetainedComponent; provide is static, so no instance is needed.
 */
package com.pritabex.app.ui.files;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;

@InstallIn(ActivityRetainedComponent.class)
public final class FilesViewModel_HiltModules$KeyModule {
  private FilesViewModel_HiltModules$KeyModule() {}

  @HiltViewModelMap.KeySet
  public static boolean provide() {
    return true;
  }
}
