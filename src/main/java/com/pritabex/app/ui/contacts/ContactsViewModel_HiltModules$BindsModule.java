/*
 * Binds ContactInviteViewModel as a ViewModel under the HiltViewModelMap qualifier, installed in
 * ViewModelComponent.
 */
package com.pritabex.app.ui.contacts;

import androidx.lifecycle.ViewModel;

import app.ui.contacts.ContactInviteViewModel;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;

@InstallIn(ViewModelComponent.class)
public abstract class ContactsViewModel_HiltModules$BindsModule {
  private ContactsViewModel_HiltModules$BindsModule() {}

  /**
   * Has no body; the given ContactInviteViewModel is exposed as its ViewModel supertype.
   */
  @HiltViewModelMap
  public abstract ViewModel binds(ContactInviteViewModel vm);
}
