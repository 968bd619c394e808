/*
 * A Dagger 1 binding that builds and fills FcmMessagingService. attach looks up the SyncManager
 * binding and the members binding of FirebaseMessagingService, and getDependencies reports both as
 * member-injection dependencies. get constructs a service and passes it to injectMembers. attach
 * must run before get or injectMembers, because both binding fields stay null until then.
 */
package com.zenmevia.android.lib.net.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.zenmevia.android.lib.manager.SyncManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class FcmMessagingService$$InjectAdapter extends Binding<FcmMessagingService> {
  private Binding<SyncManager> syncManager;
  private Binding<FirebaseMessagingService> supertype;

  public FcmMessagingService$$InjectAdapter() {
    super("com.zenmevia.android.lib.net.fcm.FcmMessagingService", "members/com.zenmevia.android.lib.net.fcm.FcmMessagingService", false, FcmMessagingService.class);
  }

  @Override public void attach(Linker linker) {
    syncManager = (Binding<SyncManager>) linker.requestBinding("com.zenmevia.android.lib.manager.SyncManager", FcmMessagingService.class, FcmMessagingService$$InjectAdapter.class.getClassLoader());
    supertype = (Binding<FirebaseMessagingService>) linker.requestBinding("members/com.google.firebase.messaging.FirebaseMessagingService", FcmMessagingService.class, FcmMessagingService$$InjectAdapter.class.getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(syncManager);
    injectMembersBindings.add(supertype);
  }

  @Override public FcmMessagingService get() {
    FcmMessagingService result = new FcmMessagingService();
    injectMembers(result);
    return result;
  }

  /**
   * The field is set first, then the FirebaseMessagingService members binding fills the inherited
   * members of the same object.
   */
  @Override public void injectMembers(FcmMessagingService object) {
    object.syncManager = syncManager.get();
    supertype.injectMembers(object);
  }
}
