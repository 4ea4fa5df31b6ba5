/*
 * Binds RemoteFilesViewModel as a ViewModel under the HiltViewModelMap qualifier, installed in
 * ViewModelComponent.
 */
package com.pritabex.app.ui.remotefiles;

import androidx.lifecycle.ViewModel;

import app.ui.remotefiles.RemoteFilesViewModel;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;

@InstallIn(ViewModelComponent.class)
public abstract class RemoteFilesViewModel_HiltModules$BindsModule {
  private RemoteFilesViewModel_HiltModules$BindsModule() {}

  /**
   * Has no body; the given RemoteFilesViewModel is exposed as its ViewModel supertype.
   */
  @HiltViewModelMap
  public abstract ViewModel binds(RemoteFilesViewModel vm);
}
