/*
 * Dagger binding that creates the ringtone preference fragment and injects its AccountPreferences
 * field. The linker must call attach before get or injectMembers, because both use the
 * AccountPreferences binding that attach obtains.
 */
package com.zenmevia.android.lib.activity.preference;

import com.zenmevia.android.lib.account.AccountPreferences;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class PreferencesRingtoneActivity$PreferencesRingtoneActivityFragment$$InjectAdapter extends Binding<PreferencesRingtoneActivity.PreferencesRingtoneActivityFragment> {
  private Binding<AccountPreferences> accountPreferences;

  public PreferencesRingtoneActivity$PreferencesRingtoneActivityFragment$$InjectAdapter() {
    // The non-singleton flag means each request builds a separate fragment instance.
    super("com.zenmevia.android.lib.activity.preference.PreferencesRingtoneActivity$PreferencesRingtoneActivityFragment", "members/com.zenmevia.android.lib.activity.preference.PreferencesRingtoneActivity$PreferencesRingtoneActivityFragment", false, PreferencesRingtoneActivity.PreferencesRingtoneActivityFragment.class);
  }
  @Override public void attach(Linker linker) {
    // The cast is unchecked; the linker returns a binding for the requested key, looked up with
    // this class's loader.
    accountPreferences = (Binding<AccountPreferences>) linker.requestBinding("com.zenmevia.android.lib.account.AccountPreferences", PreferencesRingtoneActivity.PreferencesRingtoneActivityFragment.class, getClass().getClassLoader());
  }
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Registering the dependency here lets the linker confirm AccountPreferences can be provided
    // before any fragment is injected.
    injectMembersBindings.add(accountPreferences);
  }
  @Override public PreferencesRingtoneActivity.PreferencesRingtoneActivityFragment get() {
    PreferencesRingtoneActivity.PreferencesRingtoneActivityFragment result = new PreferencesRingtoneActivity.PreferencesRingtoneActivityFragment();
    // get delegates field filling to injectMembers, so both paths assign the field in the same
    // way.
    injectMembers(result);
    return result;
  }
  @Override public void injectMembers(PreferencesRingtoneActivity.PreferencesRingtoneActivityFragment object) {
    object.accountPreferences = accountPreferences.get();
  }
}
