/*
 * Binds SettingsViewModel as a ViewModel under the HiltViewModelMap qualifier, installed in
 * ViewModelComponent.
 */
package com.pritabex.app.ui.settings;

import androidx.lifecycle.ViewModel;

import app.settings.SettingsViewModel;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;

@InstallIn(ViewModelComponent.class)
public abstract class SettingsViewModel_HiltModules$BindsModule {
  private SettingsViewModel_HiltModules$BindsModule() {}

  /**
   * Has no body; the given SettingsViewModel is exposed as its ViewModel supertype.
   */
  @HiltViewModelMap
  public abstract ViewModel binds(SettingsViewModel vm);
}
