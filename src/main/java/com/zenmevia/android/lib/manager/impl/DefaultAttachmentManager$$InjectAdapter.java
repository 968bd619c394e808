/*
 * Builds DefaultAttachmentManager instances for Dagger and fills their one injected field. attach
 * asks the linker for the AccountPreferences binding, getDependencies reports that binding as a
 * members-injection dependency, and get constructs the manager and then calls injectMembers on it.
 * attach has to run before get or injectMembers, because the binding field stays null until the
 * linker has resolved it.
 */
package com.zenmevia.android.lib.manager.impl;

import com.zenmevia.android.lib.account.AccountPreferences;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injection adapter for DefaultAttachmentManager
 *
 */
public final class DefaultAttachmentManager$$InjectAdapter extends Binding<DefaultAttachmentManager> {
  private Binding<AccountPreferences> accountPreferences;

  public DefaultAttachmentManager$$InjectAdapter() {
    super("com.zenmevia.android.lib.manager.impl.DefaultAttachmentManager", "members/com.zenmevia.android.lib.manager.impl.DefaultAttachmentManager", false, DefaultAttachmentManager.class);
  }

  @Override
  public void attach(Linker linker) {
    accountPreferences = (Binding<AccountPreferences>) linker.requestBinding("com.zenmevia.android.lib.account.AccountPreferences", DefaultAttachmentManager.class, DefaultAttachmentManager$$InjectAdapter.class.getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(accountPreferences);
  }

  @Override
  public DefaultAttachmentManager get() {
    DefaultAttachmentManager result = new DefaultAttachmentManager();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DefaultAttachmentManager object) {
    // Sets the package-private field directly, using whatever instance the AccountPreferences
    // binding supplies at this moment.
    object.accountPreferences = accountPreferences.get();
  }
}
