/*
 * Dagger binding that builds and injects SyncService. attach must run first; it resolves a binding
 * for MessageSyncAction and the members binding of DaggerForegroundService, and both are reported
 * as members-injection dependencies. get calls the no-argument constructor and then injectMembers,
 * which sets messageSyncAction before passing the object to the supertype binding.
 */
package com.zenmevia.android.lib.net.sync;

import com.zenmevia.android.lib.dagger.DaggerForegroundService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class SyncService$$InjectAdapter extends Binding<SyncService> {
  private Binding<MessageSyncAction> messageSyncAction;
  private Binding<DaggerForegroundService> supertype;

  public SyncService$$InjectAdapter() {
    super("com.zenmevia.android.lib.net.sync.SyncService", "members/com.zenmevia.android.lib.net.sync.SyncService", false, SyncService.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    messageSyncAction = (Binding<MessageSyncAction>) linker.requestBinding("com.zenmevia.android.lib.net.sync.MessageSyncAction", SyncService.class, SyncService$$InjectAdapter.class.getClassLoader());
    supertype = (Binding<DaggerForegroundService>) linker.requestBinding("members/com.zenmevia.android.lib.dagger.DaggerForegroundService", SyncService.class, SyncService$$InjectAdapter.class.getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(messageSyncAction);
    injectMembersBindings.add(supertype);
  }

  @Override
  public SyncService get() {
    SyncService result = new SyncService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SyncService object) {
    // The field is package-private, which lets this class assign it directly.
    object.messageSyncAction = messageSyncAction.get();
    supertype.injectMembers(object);
  }
}
