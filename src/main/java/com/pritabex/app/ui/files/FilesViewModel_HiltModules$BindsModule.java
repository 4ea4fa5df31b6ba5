/*
 * Binds FilesViewModel as a ViewModel under the HiltViewModelMap qualifier, installed in
 * ViewModelComponent.
 */
package com.pritabex.app.ui.files;

import androidx.lifecycle.ViewModel;

import app.ui.files.FilesViewModel;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;

@InstallIn(ViewModelComponent.class)
public abstract class FilesViewModel_HiltModules$BindsModule {
  private FilesViewModel_HiltModules$BindsModule() {}

  /**
   * Has no body; the parameter is exposed as its ViewModel supertype.
   */
  @HiltViewModelMap
  public abstract ViewModel binds(FilesViewModel vm);
}
