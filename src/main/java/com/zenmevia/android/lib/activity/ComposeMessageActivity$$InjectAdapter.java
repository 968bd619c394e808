/*
 * Dagger binding that builds ComposeMessageActivity and fills its injected field. attach must run
 * first: it asks the Linker for the SendManager binding and for the members binding of
 * ThemedActivity. getDependencies reports both as member-injection dependencies. injectMembers
 * sets sendManager and then lets the superclass binding inject its own members.
 */
package com.zenmevia.android.lib.activity;

import com.zenmevia.android.lib.manager.SendManager;
import com.zenmevia.android.theme.activity.ThemedActivity;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Binding that injects the members of {@code ComposeMessageActivity}.
 */
public final class ComposeMessageActivity$$InjectAdapter extends Binding<ComposeMessageActivity> {
  private Binding<SendManager> sendManager;
  private Binding<ThemedActivity> supertype;

  public ComposeMessageActivity$$InjectAdapter() {
    super("com.zenmevia.android.lib.activity.ComposeMessageActivity", "members/com.zenmevia.android.lib.activity.ComposeMessageActivity", NOT_SINGLETON, ComposeMessageActivity.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    sendManager = (Binding<SendManager>) linker.requestBinding("com.zenmevia.android.lib.manager.SendManager", ComposeMessageActivity.class, ComposeMessageActivity$$InjectAdapter.class.getClassLoader());
    // The two extra flags ask for the supertype's members binding in a looser mode, so the link
    // does not fail if ThemedActivity declares no injectable members.
    supertype = (Binding<ThemedActivity>) linker.requestBinding("members/com.zenmevia.android.theme.activity.ThemedActivity", ComposeMessageActivity.class, ComposeMessageActivity$$InjectAdapter.class.getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(sendManager);
    injectMembersBindings.add(supertype);
  }

  @Override public ComposeMessageActivity get() {
    // A new instance from the no-argument constructor is injected before it is returned.
    ComposeMessageActivity result = new ComposeMessageActivity();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(ComposeMessageActivity object) {
    object.sendManager = sendManager.get();
    // The subclass field is filled first. Members declared by ThemedActivity are then handled by
    // the linked supertype binding.
    supertype.injectMembers(object);
  }

}
