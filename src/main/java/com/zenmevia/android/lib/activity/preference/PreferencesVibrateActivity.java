/*
 * Settings screen for vibration on notifications, loaded from a preference XML resource. The
 * fragment inflates the XML and keeps references to a settings category and two checkbox
 * preferences for messages and groups. It reads no stored values itself and registers no
 * listeners. Up returns to the main preferences screen.
 */
package com.zenmevia.android.lib.activity.preference;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.theme.activity.ThemedPreferenceActivity;

public class PreferencesVibrateActivity extends ThemedPreferenceActivity {
    @Override
    protected PreferenceFragment retrievePreferenceFragment() {
        return new OverviewPreferenceFragment();
    }

    public static class OverviewPreferenceFragment extends PreferenceFragment {
        private PreferenceCategory furtherSettings;
        private CheckBoxPreference vibrateMessages;
        private CheckBoxPreference vibrateGroups;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The preferences must be added before findPreference can locate any of the keys
            // below.
            addPreferencesFromResource(R.xml.preferences_vibrate);

            // Each lookup returns null if the key is missing from the XML; a key that names a
            // different preference type would fail the cast here instead.
            furtherSettings = (PreferenceCategory) findPreference("notification_category_further_settings");
            vibrateMessages = (CheckBoxPreference) findPreference("notification_vibrate");
            vibrateGroups = (CheckBoxPreference) findPreference("notification_vibrate_groups");
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Respond to the action bar's Up/Home button
            if (item.getItemId() == android.R.id.home) {
                // Up explicitly starts PreferencesActivity and finishes this activity, so Back
                // does not come back to this screen.
                Intent upIntent = new Intent(getActivity(), PreferencesActivity.class);      
                startActivity(upIntent);
                getActivity().finish();
            }
            return super.onOptionsItemSelected(item);
        }
    }
}
