/*
 * Binds DeviceViewModel as a ViewModel under the HiltViewModelMap qualifier, installed in
 * ViewModelComponent.
 */
package com.pritabex.app.ui.devices;

import androidx.lifecycle.ViewModel;

import app.ui.compose.DeviceViewModel;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;

@InstallIn(ViewModelComponent.class)
public abstract class DevicesViewModel_HiltModules$BindsModule {
  private DevicesViewModel_HiltModules$BindsModule() {}

  /**
   * Has no body; the given DeviceViewModel is exposed as its ViewModel supertype.
   */
  @HiltViewModelMap
  public abstract ViewModel binds(DeviceViewModel vm);
}
