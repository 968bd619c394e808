/*
 * Dagger binding that creates and fills SendConnectorReceiver instances. attach must run first,
 * because it asks the linker for the SendManager binding and for the members-only binding of
 * DaggerBroadcastReceiver, and every later call reads those fields. getDependencies reports both
 * as member-injection dependencies. get builds a new receiver and passes it to injectMembers,
 * which sets sendManager and then lets the superclass binding inject its own fields.
 */
package com.zenmevia.android.lib.messaging;

import com.zenmevia.android.lib.dagger.DaggerBroadcastReceiver;
import com.zenmevia.android.lib.manager.SendManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class SendConnectorReceiver$$InjectAdapter extends Binding<SendConnectorReceiver> {
  private Binding<SendManager> sendManager;
  private Binding<DaggerBroadcastReceiver> supertype;

  public SendConnectorReceiver$$InjectAdapter() {
    // The false argument is the Dagger 1 singleton flag, so every get call yields a fresh receiver
    // rather than a shared one.
    super("com.zenmevia.android.lib.messaging.SendConnectorReceiver", "members/com.zenmevia.android.lib.messaging.SendConnectorReceiver", false, SendConnectorReceiver.class);
  }

  @Override
  public void attach(Linker linker) {
    sendManager = (Binding<SendManager>) linker.requestBinding("com.zenmevia.android.lib.manager.SendManager", SendConnectorReceiver.class, SendConnectorReceiver$$InjectAdapter.class.getClassLoader());
    supertype = (Binding<DaggerBroadcastReceiver>) linker.requestBinding("members/com.zenmevia.android.lib.dagger.DaggerBroadcastReceiver", SendConnectorReceiver.class, SendConnectorReceiver$$InjectAdapter.class.getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(sendManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public SendConnectorReceiver get() {
    SendConnectorReceiver result = new SendConnectorReceiver();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SendConnectorReceiver object) {
    object.sendManager = sendManager.get();
    supertype.injectMembers(object);
  }

}
