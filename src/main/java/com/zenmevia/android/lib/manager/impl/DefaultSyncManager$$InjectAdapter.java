/*
 * Dagger binding that creates DefaultSyncManager objects. attach looks up the Context binding,
 * getDependencies reports it as a members-injection dependency, and get builds the manager with
 * its no-argument constructor and then fills its context field through injectMembers. attach must
 * run before get or injectMembers, because the context binding stays null until then.
 */
package com.zenmevia.android.lib.manager.impl;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class DefaultSyncManager$$InjectAdapter extends Binding<DefaultSyncManager> {
  private Binding<Context> context;
  public DefaultSyncManager$$InjectAdapter() {
    // The third argument is false, so the binding is not a singleton and each get call builds a
    // new manager.
    super("com.zenmevia.android.lib.manager.impl.DefaultSyncManager", "members/com.zenmevia.android.lib.manager.impl.DefaultSyncManager", false, com.zenmevia.android.lib.manager.impl.DefaultSyncManager.class);
  }
  @Override public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", com.zenmevia.android.lib.manager.impl.DefaultSyncManager.class, DefaultSyncManager$$InjectAdapter.class.getClassLoader());
  }
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Nothing goes into getBindings, because the constructor takes no arguments.
    injectMembersBindings.add(context);
  }
  @Override public DefaultSyncManager get() {
    DefaultSyncManager result = new DefaultSyncManager();
    injectMembers(result);
    return result;
  }
  @Override public void injectMembers(DefaultSyncManager object) {
    object.context = context.get();
  }
}
