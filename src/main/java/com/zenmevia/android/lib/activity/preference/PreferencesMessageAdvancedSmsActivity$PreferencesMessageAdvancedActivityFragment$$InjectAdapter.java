/*
 * Dagger binding that builds the advanced SMS preference fragment and fills its AccountPreferences
 * field. The linker first calls attach to resolve the AccountPreferences binding, and
 * getDependencies reports it. Only then can get or injectMembers run, because both read that
 * resolved binding.
 */
package com.zenmevia.android.lib.activity.preference;

import com.zenmevia.android.lib.account.AccountPreferences;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class PreferencesMessageAdvancedSmsActivity$PreferencesMessageAdvancedActivityFragment$$InjectAdapter extends Binding<PreferencesMessageAdvancedSmsActivity.PreferencesMessageAdvancedActivityFragment> {
  private Binding<AccountPreferences> accountPreferences;

  public PreferencesMessageAdvancedSmsActivity$PreferencesMessageAdvancedActivityFragment$$InjectAdapter() {
    // The provider key is the class name and the members key carries the "members/" prefix; false
    // marks the binding as not a singleton, so each get call builds a new fragment.
    super("com.zenmevia.android.lib.activity.preference.PreferencesMessageAdvancedSmsActivity$PreferencesMessageAdvancedActivityFragment", "members/com.zenmevia.android.lib.activity.preference.PreferencesMessageAdvancedSmsActivity$PreferencesMessageAdvancedActivityFragment", false, PreferencesMessageAdvancedSmsActivity.PreferencesMessageAdvancedActivityFragment.class);
  }
  @Override public void attach(Linker linker) {
    // Resolution is deferred to the linker; until attach runs this field stays null and
    // injectMembers would fail.
    accountPreferences = (Binding<AccountPreferences>) linker.requestBinding("com.zenmevia.android.lib.account.AccountPreferences", PreferencesMessageAdvancedSmsActivity.PreferencesMessageAdvancedActivityFragment.class, getClass().getClassLoader());
  }
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The dependency goes only into the members-injection set because the fragment has a
    // no-argument constructor and receives AccountPreferences through a field.
    injectMembersBindings.add(accountPreferences);
  }
  @Override public PreferencesMessageAdvancedSmsActivity.PreferencesMessageAdvancedActivityFragment get() {
    PreferencesMessageAdvancedSmsActivity.PreferencesMessageAdvancedActivityFragment result = new PreferencesMessageAdvancedSmsActivity.PreferencesMessageAdvancedActivityFragment();
    // Construction and field injection happen together here, so a fragment from get already has
    // accountPreferences set.
    injectMembers(result);
    return result;
  }
  @Override public void injectMembers(PreferencesMessageAdvancedSmsActivity.PreferencesMessageAdvancedActivityFragment object) {
    // Assigns the package-visible @Inject field directly, which is why this binding lives in the
    // same package as the fragment.
    object.accountPreferences = accountPreferences.get();
  }
}
