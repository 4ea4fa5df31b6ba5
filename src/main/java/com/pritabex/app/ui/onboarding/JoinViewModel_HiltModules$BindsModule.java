/*
 * Binds JoinViewModel as a ViewModel under the HiltViewModelMap qualifier, installed in
 * ViewModelComponent.
 */
package com.pritabex.app.ui.onboarding;

import androidx.lifecycle.ViewModel;

import app.join.JoinViewModel;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;

@InstallIn(ViewModelComponent.class)
public abstract class JoinViewModel_HiltModules$BindsModule {
  private JoinViewModel_HiltModules$BindsModule() {}

  /**
   * Has no body; the parameter is exposed as its ViewModel supertype.
   */
  @HiltViewModelMap
  public abstract ViewModel binds(JoinViewModel vm);
}
