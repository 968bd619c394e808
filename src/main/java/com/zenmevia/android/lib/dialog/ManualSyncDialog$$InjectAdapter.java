/*
 * Dagger binding that fills ManualSyncDialog's injected members. attach looks up the SyncManager
 * binding and the members binding of BaseDialog. getDependencies reports both as member-injection
 * dependencies. injectMembers sets syncManager and then lets the BaseDialog binding inject the
 * inherited members.
 */
package com.zenmevia.android.lib.dialog;

import com.zenmevia.android.lib.manager.SyncManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ManualSyncDialog$$InjectAdapter extends Binding<ManualSyncDialog> {
  private Binding<SyncManager> syncManager;
  private Binding<BaseDialog> supertype;

  public ManualSyncDialog$$InjectAdapter() {
    super(null, "members/com.zenmevia.android.lib.dialog.ManualSyncDialog", false, ManualSyncDialog.class);
  }

  @Override
  public void attach(Linker linker) {
    syncManager = (Binding<SyncManager>) linker.requestBinding("com.zenmevia.android.lib.manager.SyncManager", ManualSyncDialog.class, ManualSyncDialog$$InjectAdapter.class.getClassLoader());
    // Requests BaseDialog's members binding rather than a provider, so that fields declared in the
    // superclass are injected too.
    supertype = (Binding<BaseDialog>) linker.requestBinding("members/com.zenmevia.android.lib.dialog.BaseDialog", ManualSyncDialog.class, ManualSyncDialog$$InjectAdapter.class.getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(syncManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(ManualSyncDialog object) {
    // Assigns the field directly, which works because syncManager is not private and this class is
    // in the same package.
    object.syncManager = syncManager.get();
    supertype.injectMembers(object);
  }

}
