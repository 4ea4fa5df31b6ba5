/*
 * Supplies the constant true under the HiltViewModelMap.KeySet qualifier, installed in
 * ActivityRetainedComponent; provide is static, so this holder never needs an instance.
 */
package com.pritabex.app.ui.remotefiles;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;

@InstallIn(ActivityRetainedComponent.class)
public final class RemoteFilesViewModel_HiltModules$KeyModule {
  private RemoteFilesViewModel_HiltModules$KeyModule() {}

  @HiltViewModelMap.KeySet
  public static boolean provide() {
    return true;
  }
}
