/*
 * Dagger binding that builds SmsReceiverService instances and fills their injected fields.
 * attach() must run before get() or injectMembers(), because it resolves the two bindings that
 * both of them read. get() constructs the service with its no-argument constructor and then
 * delegates to injectMembers(). injectMembers() sets syncManager and then hands the object to the
 * superclass members binding.
 */
package com.zenmevia.android.lib.messaging;

import com.zenmevia.android.lib.dagger.DaggerForegroundService;
import com.zenmevia.android.lib.manager.SyncManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A manifest of locations to inject {@link SmsReceiverService} instances.
 */
public final class SmsReceiverService$$InjectAdapter extends Binding<SmsReceiverService> {
  /**
   * Resolved in attach(); null until then.
   */
  private Binding<SyncManager> syncManager;
  /**
   * Members-only binding for DaggerForegroundService, so the fields the service inherits are
   * injected too.
   */
  private Binding<DaggerForegroundService> supertype;

  public SmsReceiverService$$InjectAdapter() {
    // The third argument, false, marks the binding as not a singleton, so every get() builds a new
    // service.
    super("com.zenmevia.android.lib.messaging.SmsReceiverService", "members/com.zenmevia.android.lib.messaging.SmsReceiverService", false, SmsReceiverService.class);
  }

  /**
   * Used internally obtain dependencies.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    syncManager = (Binding<SyncManager>)linker.requestBinding("com.zenmevia.android.lib.manager.SyncManager", SmsReceiverService.class, getClass().getClassLoader());
    // Requested by its members key, so it only injects the superclass's fields and never
    // constructs one.
    supertype = (Binding<DaggerForegroundService>)linker.requestBinding("members/com.zenmevia.android.lib.dagger.DaggerForegroundService", SmsReceiverService.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
    // Both bindings are listed as member dependencies because the service takes nothing through
    // its constructor.
    injectMembers.add(syncManager);
    injectMembers.add(supertype);
  }

  @Override
  public SmsReceiverService get() {
    SmsReceiverService result = new SmsReceiverService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SmsReceiverService object) {
    // The subclass field is set before the superclass members are injected.
    object.syncManager = syncManager.get();
    supertype.injectMembers(object);
  }

}
