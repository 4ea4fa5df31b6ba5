/*
 * Binds SavedClipsViewModel as a ViewModel under the HiltViewModelMap qualifier, installed in
 * ViewModelComponent.
 */
package com.pritabex.app.ui.savedclips;

import androidx.lifecycle.ViewModel;

import app.ui.savedclips.SavedClipsViewModel;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;

@InstallIn(ViewModelComponent.class)
public abstract class SavedClipsViewModel_HiltModules$BindsModule {
  private SavedClipsViewModel_HiltModules$BindsModule() {}

  /**
   * Has no body; the given SavedClipsViewModel is exposed as its ViewModel supertype.
   */
  @HiltViewModelMap
  public abstract ViewModel binds(SavedClipsViewModel vm);
}
