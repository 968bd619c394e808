/*
 * Advanced MMS settings screen. The activity returns the nested fragment, which is injected, loads
 * the preferences from the advanced MMS XML, and handles Up by opening the main settings and
 * finishing; every other preference works through the XML alone.
 */
package com.zenmevia.android.lib.activity.preference;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.android.lib.dagger.DaggerApp;
import com.zenmevia.android.theme.activity.ThemedPreferenceActivity;

import javax.inject.Inject;

public class PreferencesMessageAdvancedMmsActivity extends ThemedPreferenceActivity {
    @Override
    protected PreferenceFragment retrievePreferenceFragment() {
        return new PreferencesMessageAdvancedActivityFragment();
    }

    public static class PreferencesMessageAdvancedActivityFragment extends PreferenceFragment {
        @Inject AccountPreferences accountPreferences;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Injection must run before any preference code touches accountPreferences, so it
            // stays right after super.onCreate.
            DaggerApp.getApplicationGraph().inject(this);

            // The screen's content comes entirely from this XML.
            addPreferencesFromResource(R.xml.preferences_message_advanced_mms);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Respond to the action bar's Up/Home button
            if (item.getItemId() == android.R.id.home) {
                // Up always starts PreferencesActivity explicitly and finishes this screen,
                // instead of relying on the back stack, so Up lands on the main settings list.
                Intent upIntent = new Intent(getActivity(), PreferencesActivity.class);      
                // The intent has no preferences_type, so PreferencesActivity reads 0 and stacks
                // all sections.
                startActivity(upIntent);
                getActivity().finish();
            }

            // The item is still passed to the superclass, so the result does not report the event
            // as consumed here.
            return super.onOptionsItemSelected(item);
        }
    }
}
