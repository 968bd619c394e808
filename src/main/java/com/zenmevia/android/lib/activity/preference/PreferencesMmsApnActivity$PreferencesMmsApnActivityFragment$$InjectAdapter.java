/*
 * Dagger binding for the MMS APN preference fragment, with one AccountPreferences dependency.
 * attach asks the linker for that binding, and getDependencies lists it among the
 * members-injection dependencies. get builds a fragment and fills it through injectMembers, which
 * needs attach to have run first.
 */
package com.zenmevia.android.lib.activity.preference;

import com.zenmevia.android.lib.account.AccountPreferences;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class PreferencesMmsApnActivity$PreferencesMmsApnActivityFragment$$InjectAdapter extends Binding<PreferencesMmsApnActivity.PreferencesMmsApnActivityFragment> {
  private Binding<AccountPreferences> accountPreferences;

  public PreferencesMmsApnActivity$PreferencesMmsApnActivityFragment$$InjectAdapter() {
    // Not a singleton, so every get returns a fresh fragment with its own injected field.
    super("com.zenmevia.android.lib.activity.preference.PreferencesMmsApnActivity$PreferencesMmsApnActivityFragment", "members/com.zenmevia.android.lib.activity.preference.PreferencesMmsApnActivity$PreferencesMmsApnActivityFragment", false, PreferencesMmsApnActivity.PreferencesMmsApnActivityFragment.class);
  }
  @Override public void attach(Linker linker) {
    // The fragment class is passed as the requester, so a missing AccountPreferences binding can
    // be traced to this fragment during linking.
    accountPreferences = (Binding<AccountPreferences>) linker.requestBinding("com.zenmevia.android.lib.account.AccountPreferences", PreferencesMmsApnActivity.PreferencesMmsApnActivityFragment.class, getClass().getClassLoader());
  }
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Listed only as a members-injection dependency because the value reaches the fragment through
    // a field, not a constructor.
    injectMembersBindings.add(accountPreferences);
  }
  @Override public PreferencesMmsApnActivity.PreferencesMmsApnActivityFragment get() {
    PreferencesMmsApnActivity.PreferencesMmsApnActivityFragment result = new PreferencesMmsApnActivity.PreferencesMmsApnActivityFragment();
    injectMembers(result);
    return result;
  }
  @Override public void injectMembers(PreferencesMmsApnActivity.PreferencesMmsApnActivityFragment object) {
    // Replaces whatever the field held with the value the resolved binding returns.
    object.accountPreferences = accountPreferences.get();
  }
}
