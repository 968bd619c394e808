/*
 * Settings screen for sent and delivery notices: the fragment loads the toast preferences XML, and
 * Up reopens the main settings before finishing.
 */
package com.zenmevia.android.lib.activity.preference;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.theme.activity.ThemedPreferenceActivity;

/**
 * How the user learns that a message was sent or delivered: a toast, vibration, a sound.
 */
public class PreferencesToastActivity extends ThemedPreferenceActivity {
    @Override
    protected PreferenceFragment retrievePreferenceFragment() {
        return new PreferencesToastActivityFragment();
    }

    public static class PreferencesToastActivityFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // All preferences come from this XML; the code reads none of them.
            addPreferencesFromResource(R.xml.preferences_toast);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Up goes to the settings, as on the other settings screens.
            if (item.getItemId() == android.R.id.home) {
                // Without a preferences_type extra the main settings show every section.
                startActivity(new Intent(getActivity(), PreferencesActivity.class));
                getActivity().finish();
            }
            // The result of super is returned even after finishing.
            return super.onOptionsItemSelected(item);
        }
    }
}
