/*
 * Dagger binding for SendMmsMessageReceiver that follows the same flow as the other receiver
 * adapters. attach resolves the SendManager binding and the members-only DaggerBroadcastReceiver
 * binding through the linker. getDependencies lists both as member-injection dependencies, and get
 * constructs a receiver and hands it to injectMembers. attach has to run before get or
 * injectMembers, since both read the bindings it stores.
 */
package com.zenmevia.android.lib.messaging;

import com.zenmevia.android.lib.dagger.DaggerBroadcastReceiver;
import com.zenmevia.android.lib.manager.SendManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class SendMmsMessageReceiver$$InjectAdapter extends Binding<SendMmsMessageReceiver> {
  private Binding<SendManager> sendManager;
  private Binding<DaggerBroadcastReceiver> supertype;

  public SendMmsMessageReceiver$$InjectAdapter() {
    super("com.zenmevia.android.lib.messaging.SendMmsMessageReceiver", "members/com.zenmevia.android.lib.messaging.SendMmsMessageReceiver", false, SendMmsMessageReceiver.class);
  }

  @Override
  public void attach(Linker linker) {
    sendManager = (Binding<SendManager>) linker.requestBinding("com.zenmevia.android.lib.manager.SendManager", SendMmsMessageReceiver.class, SendMmsMessageReceiver$$InjectAdapter.class.getClassLoader());
    supertype = (Binding<DaggerBroadcastReceiver>) linker.requestBinding("members/com.zenmevia.android.lib.dagger.DaggerBroadcastReceiver", SendMmsMessageReceiver.class, SendMmsMessageReceiver$$InjectAdapter.class.getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(sendManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public SendMmsMessageReceiver get() {
    SendMmsMessageReceiver result = new SendMmsMessageReceiver();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SendMmsMessageReceiver object) {
    object.sendManager = sendManager.get();
    // The superclass fields are injected after the subclass field through the members/ key, so
    // DaggerBroadcastReceiver's own dependencies are filled as well.
    supertype.injectMembers(object);
  }

}
