/*
 * Binds ClipboardViewModel as a ViewModel under the HiltViewModelMap qualifier, installed in
 * ViewModelComponent.
 */
package com.pritabex.app.ui.clipboard;

import androidx.lifecycle.ViewModel;

import app.clipboard.ClipboardViewModel;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;

@InstallIn(ViewModelComponent.class)
public abstract class ClipboardViewModel_HiltModules$BindsModule {
  private ClipboardViewModel_HiltModules$BindsModule() {}

  /**
   * Has no body; the parameter is exposed as its ViewModel supertype.
   */
  @HiltViewModelMap
  public abstract ViewModel binds(ClipboardViewModel vm);
}
