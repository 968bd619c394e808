/*
 * Dagger binding that fills MassDeletionDetectedDialog's injected members. attach looks up the
 * SyncManager binding and the members binding of ContainerDialog. getDependencies reports both.
 * injectMembers sets syncManager and then delegates to the ContainerDialog binding for inherited
 * members.
 */
package com.zenmevia.android.lib.dialog;

import com.zenmevia.android.lib.manager.SyncManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class MassDeletionDetectedDialog$$InjectAdapter extends Binding<MassDeletionDetectedDialog> {
  private Binding<SyncManager> syncManager;
  private Binding<ContainerDialog> supertype;

  public MassDeletionDetectedDialog$$InjectAdapter() {
    super(null, "members/com.zenmevia.android.lib.dialog.MassDeletionDetectedDialog", false, MassDeletionDetectedDialog.class);
  }

  @Override
  public void attach(Linker linker) {
    syncManager = (Binding<SyncManager>) linker.requestBinding("com.zenmevia.android.lib.manager.SyncManager", MassDeletionDetectedDialog.class, MassDeletionDetectedDialog$$InjectAdapter.class.getClassLoader());
    // The supertype binding covers fields that ContainerDialog declares, which this adapter does
    // not set itself.
    supertype = (Binding<ContainerDialog>) linker.requestBinding("members/com.zenmevia.android.lib.dialog.ContainerDialog", MassDeletionDetectedDialog.class, MassDeletionDetectedDialog$$InjectAdapter.class.getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(syncManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(MassDeletionDetectedDialog object) {
    // Direct field assignment depends on syncManager staying non-private and in this package.
    object.syncManager = syncManager.get();
    supertype.injectMembers(object);
  }

}
