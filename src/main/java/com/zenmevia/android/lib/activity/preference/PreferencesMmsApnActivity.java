/*
 * Lets the user edit three MMS APN settings: the MMSC, the MMS proxy and the MMS port. On creation
 * the fragment injects AccountPreferences, loads the XML, and looks up each EditTextPreference by
 * key. Each preference found gets a summary built from the stored value, with a placeholder when
 * the value is unset, and this fragment becomes its change listener. Later edits update the
 * summaries from the new value, and Up returns to the advanced MMS preferences screen.
 */
package com.zenmevia.android.lib.activity.preference;

import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.android.lib.dagger.DaggerApp;
import com.zenmevia.android.theme.activity.ThemedPreferenceActivity;

import javax.inject.Inject;

public class PreferencesMmsApnActivity extends ThemedPreferenceActivity {
    @Override
    protected PreferenceFragment retrievePreferenceFragment() {
        return new PreferencesMmsApnActivityFragment();
    }

    public static class PreferencesMmsApnActivityFragment extends PreferenceFragment implements 
            Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
        @Inject AccountPreferences accountPreferences;

        private EditTextPreference apnMmscPreference;
        private EditTextPreference apnMmsProxyPreference;
        private EditTextPreference apnMmsPortPreference;

        /**
         * A port of zero or less counts as unset; for example a stored 0 shows "<no mms port>",
         * while 8080 shows "8080".
         */
        private void setApnMmsPortPreferenceSummary() {
            if (accountPreferences.getMmsApnMmsPort() <= 0) {
                apnMmsPortPreference.setSummary("<no mms port>");
            } else {
                apnMmsPortPreference.setSummary(Integer.toString(accountPreferences.getMmsApnMmsPort()));
            }
        }

        private void setApnMmsProxyPreferenceSummary() {
            // Null and empty strings are both treated as no proxy, so either one shows the
            // placeholder rather than a blank summary.
            if (accountPreferences.getMmsApnMmsProxy() == null || accountPreferences.getMmsApnMmsProxy().isEmpty()) {
                apnMmsProxyPreference.setSummary("<no mms proxy>");
            } else {
                apnMmsProxyPreference.setSummary(accountPreferences.getMmsApnMmsProxy());
            }
        }

        private void setApnMmscPreferenceSummary() {
            // Same rule as the proxy: a null or empty MMSC shows "<no mmsc>", and any other text
            // is shown as stored.
            if (accountPreferences.getMmsApnMmsc() == null || accountPreferences.getMmsApnMmsc().isEmpty()) {
                apnMmscPreference.setSummary("<no mmsc>");
            } else {
                apnMmscPreference.setSummary(accountPreferences.getMmsApnMmsc());
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Must run before the summary helpers below, since they read accountPreferences.
            DaggerApp.getApplicationGraph().inject(this);

            addPreferencesFromResource(R.xml.preferences_mms_apn);

            // Each lookup is null-checked, so a key absent from the XML leaves that field null and
            // skips its summary and listener.
            apnMmscPreference = (EditTextPreference) findPreference("mms_apn_mmsc");
            if (apnMmscPreference != null) {
                setApnMmscPreferenceSummary();
                // Registering after the summary is set means the initial text comes from stored
                // preferences and later text from user edits.
                apnMmscPreference.setOnPreferenceChangeListener(this);
            }

            apnMmsProxyPreference = (EditTextPreference) findPreference("mms_apn_mms_proxy");
            if (apnMmsProxyPreference != null) {
                setApnMmsProxyPreferenceSummary();
                apnMmsProxyPreference.setOnPreferenceChangeListener(this);
            }

            apnMmsPortPreference = (EditTextPreference) findPreference("mms_apn_mms_port");
            if (apnMmsPortPreference != null) {
                setApnMmsPortPreferenceSummary();
                apnMmsPortPreference.setOnPreferenceChangeListener(this);
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Respond to the action bar's Up/Home button
            if (item.getItemId() == android.R.id.home) {
                // Up leads to the advanced MMS screen, the parent of this APN screen, and
                // finishing removes this screen from the back stack.
                Intent upIntent = new Intent(getActivity(), PreferencesMessageAdvancedMmsActivity.class);      
                startActivity(upIntent);
                getActivity().finish();
            }

            return super.onOptionsItemSelected(item);
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // The summary shows the new value's text as entered; the placeholder rules used at
            // creation are not applied here, so an empty entry shows an empty summary.
            if (preference.equals(apnMmscPreference)) {
                apnMmscPreference.setSummary(newValue.toString());
            } else if (preference.equals(apnMmsProxyPreference)) {
                apnMmsProxyPreference.setSummary(newValue.toString());
            } else if (preference.equals(apnMmsPortPreference)) {
                apnMmsPortPreference.setSummary(newValue.toString());
            }

            // Returning true accepts every value, so the framework stores it; this listener does
            // no validation.
            return true;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Returning false leaves click handling to the default preference behaviour.
            return false;
        }
    }
}
