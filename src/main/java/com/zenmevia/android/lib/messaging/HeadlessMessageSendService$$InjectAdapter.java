/*
 * Dagger binding for HeadlessMessageSendService. attach resolves two bindings: SendManager, and
 * the members binding of DaggerIntentService. injectMembers sets sendManager, then passes the
 * object to the supertype binding so that the superclass's injected fields are filled as well. get
 * builds a new service with the no-argument constructor and injects it. attach must run first,
 * because both binding fields are null until it does.
 */
package com.zenmevia.android.lib.messaging;

import com.zenmevia.android.lib.dagger.DaggerIntentService;
import com.zenmevia.android.lib.manager.SendManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class HeadlessMessageSendService$$InjectAdapter extends Binding<HeadlessMessageSendService> {
  private Binding<SendManager> sendManager;
  private Binding<DaggerIntentService> supertype;
  public HeadlessMessageSendService$$InjectAdapter() {
    // false marks the binding as not a singleton, so each get call returns a fresh service.
    super("com.zenmevia.android.lib.messaging.HeadlessMessageSendService", "members/com.zenmevia.android.lib.messaging.HeadlessMessageSendService", false, com.zenmevia.android.lib.messaging.HeadlessMessageSendService.class);
  }
  @Override public void attach(Linker linker) {
    sendManager = (Binding<SendManager>) linker.requestBinding("com.zenmevia.android.lib.manager.SendManager", com.zenmevia.android.lib.messaging.HeadlessMessageSendService.class, HeadlessMessageSendService$$InjectAdapter.class.getClassLoader());
    // The "members/" key asks for the superclass's field-injection binding, not for a provider of
    // DaggerIntentService objects.
    supertype = (Binding<DaggerIntentService>) linker.requestBinding("members/com.zenmevia.android.lib.dagger.DaggerIntentService", com.zenmevia.android.lib.messaging.HeadlessMessageSendService.class, HeadlessMessageSendService$$InjectAdapter.class.getClassLoader(), false, true);
  }
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both bindings are members-injection dependencies. getBindings stays empty, because
    // construction needs no arguments.
    injectMembersBindings.add(sendManager);
    injectMembersBindings.add(supertype);
  }
  @Override public HeadlessMessageSendService get() {
    HeadlessMessageSendService result = new HeadlessMessageSendService();
    injectMembers(result);
    return result;
  }
  @Override public void injectMembers(HeadlessMessageSendService object) {
    object.sendManager = sendManager.get();
    // The service's own field is set first, then the superclass's fields.
    supertype.injectMembers(object);
  }
}
