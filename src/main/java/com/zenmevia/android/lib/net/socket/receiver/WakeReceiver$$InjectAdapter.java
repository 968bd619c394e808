/*
 * Provides WakeReceiver instances and fills their injected members through Dagger's binding graph.
 * attach resolves the SyncManager binding and the members binding of DaggerBroadcastReceiver, and
 * getDependencies reports both as member-injection dependencies. get and injectMembers then read
 * from those two bindings, so attach must run before either of them, because both fields stay null
 * until it does.
 */
package com.zenmevia.android.lib.net.socket.receiver;

import com.zenmevia.android.lib.dagger.DaggerBroadcastReceiver;
import com.zenmevia.android.lib.manager.SyncManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding from the framework to the given component.
 */
public final class WakeReceiver$$InjectAdapter extends Binding<WakeReceiver> {
  private Binding<SyncManager> syncManager;
  private Binding<DaggerBroadcastReceiver> supertype;

  public WakeReceiver$$InjectAdapter() {
    // The false flag marks the binding as not a singleton, so each get() builds a fresh
    // WakeReceiver.
    super("com.zenmevia.android.lib.net.socket.receiver.WakeReceiver", "members/com.zenmevia.android.lib.net.socket.receiver.WakeReceiver", false, WakeReceiver.class);
  }

  @Override public void attach(Linker linker) {
    syncManager = (Binding<SyncManager>) linker.requestBinding("com.zenmevia.android.lib.manager.SyncManager", WakeReceiver.class, WakeReceiver$$InjectAdapter.class.getClassLoader());
    // Requests the superclass's members binding so that the fields declared in
    // DaggerBroadcastReceiver are injected as well.
    supertype = (Binding<DaggerBroadcastReceiver>) linker.requestBinding("members/com.zenmevia.android.lib.dagger.DaggerBroadcastReceiver", WakeReceiver.class, WakeReceiver$$InjectAdapter.class.getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(syncManager);
    injectMembersBindings.add(supertype);
  }

  @Override public WakeReceiver get() {
    WakeReceiver result = new WakeReceiver();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(WakeReceiver object) {
    object.syncManager = syncManager.get();
    // The receiver's own field is set first, and then the superclass binding injects the members
    // inherited from DaggerBroadcastReceiver.
    supertype.injectMembers(object);
  }

}
