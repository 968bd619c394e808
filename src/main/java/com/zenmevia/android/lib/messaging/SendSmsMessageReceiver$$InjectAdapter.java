/*
 * Dagger binding that builds SendSmsMessageReceiver and injects its SendManager field. The linker
 * supplies both bindings during attach, which must come before get and injectMembers.
 * getDependencies exposes the bindings as member-injection dependencies so the graph checks them.
 * get always creates a new instance and routes it through injectMembers.
 */
package com.zenmevia.android.lib.messaging;

import com.zenmevia.android.lib.dagger.DaggerBroadcastReceiver;
import com.zenmevia.android.lib.manager.SendManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class SendSmsMessageReceiver$$InjectAdapter extends Binding<SendSmsMessageReceiver> {
  private Binding<SendManager> sendManager;
  private Binding<DaggerBroadcastReceiver> supertype;

  public SendSmsMessageReceiver$$InjectAdapter() {
    super("com.zenmevia.android.lib.messaging.SendSmsMessageReceiver", "members/com.zenmevia.android.lib.messaging.SendSmsMessageReceiver", false, SendSmsMessageReceiver.class);
  }

  @Override
  public void attach(Linker linker) {
    sendManager = (Binding<SendManager>) linker.requestBinding("com.zenmevia.android.lib.manager.SendManager", SendSmsMessageReceiver.class, SendSmsMessageReceiver$$InjectAdapter.class.getClassLoader());
    // The members/ key requests only field injection for DaggerBroadcastReceiver, not a way to
    // construct one, because only the superclass part of an already built object needs filling.
    supertype = (Binding<DaggerBroadcastReceiver>) linker.requestBinding("members/com.zenmevia.android.lib.dagger.DaggerBroadcastReceiver", SendSmsMessageReceiver.class, SendSmsMessageReceiver$$InjectAdapter.class.getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(sendManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public SendSmsMessageReceiver get() {
    SendSmsMessageReceiver result = new SendSmsMessageReceiver();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SendSmsMessageReceiver object) {
    object.sendManager = sendManager.get();
    supertype.injectMembers(object);
  }

}
