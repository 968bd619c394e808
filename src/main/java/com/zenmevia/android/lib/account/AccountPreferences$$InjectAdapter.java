/*
 * Supplies AccountPreferences instances to the dagger object graph. attach asks the Linker for the
 * Context binding, getDependencies reports that binding, and get builds an AccountPreferences from
 * the resolved Context. attach must therefore run before get.
 */
package com.zenmevia.android.lib.account;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Binding that constructs {@code AccountPreferences} from the injected {@code Context}.
 */
public final class AccountPreferences$$InjectAdapter
    extends Binding<AccountPreferences> {
  private Binding<Context> context;

  public AccountPreferences$$InjectAdapter() {
    super("com.zenmevia.android.lib.account.AccountPreferences",
        "members/com.zenmevia.android.lib.account.AccountPreferences", true,
        AccountPreferences.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context",
        AccountPreferences.class, AccountPreferences$$InjectAdapter.class
            .getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    getBindings.add(context);
  }

  @Override
  public AccountPreferences get() {
    // Each call builds a new instance, and nothing here caches it.
    return new AccountPreferences(context.get());
  }
}
