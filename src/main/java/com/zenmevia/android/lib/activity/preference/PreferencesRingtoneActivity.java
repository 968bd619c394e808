/*
 * Shows notification sound choices for messages and for groups, each summarised by the chosen
 * ringtone's title. updateSummaryText turns a stored or newly picked URI string into that title.
 * The fragment uses it both for the initial summaries from AccountPreferences and inside each
 * preference's change listener.
 */
package com.zenmevia.android.lib.activity.preference;

import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.RingtonePreference;
import android.text.TextUtils;
import android.view.MenuItem;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.android.lib.dagger.DaggerApp;
import com.zenmevia.android.theme.activity.ThemedPreferenceActivity;

import javax.inject.Inject;

public class PreferencesRingtoneActivity extends ThemedPreferenceActivity {
    /**
     * An empty or null string gives no URI and the silent text; otherwise the ringtone title is
     * shown, or the silent text when RingtoneManager finds no ringtone for the URI.
     */
    public static String updateSummaryText(Context context, String uriString) {
        String summaryText;

        Ringtone ringtone = null;

        // TextUtils.isEmpty covers both null and "", so either one yields the silent label without
        // calling Uri.parse.
        Uri uri = TextUtils.isEmpty(uriString) ? null : Uri.parse(uriString);
        if (uri != null) {
            ringtone = RingtoneManager.getRingtone(context, uri);
        }

        if (ringtone != null) {
            summaryText = ringtone.getTitle(context);
        } else {
            summaryText = context.getString(R.string.preference_notification_sound_silent_text);
        }

        return summaryText;
    }

    @Override
    protected PreferenceFragment retrievePreferenceFragment() {
        return new PreferencesRingtoneActivityFragment();
    }

    public static class PreferencesRingtoneActivityFragment extends PreferenceFragment {
        @Inject AccountPreferences accountPreferences;

        private RingtonePreference ringtone;
        private RingtonePreference ringtoneGroups;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // AccountPreferences must be injected before the summaries below read the stored
            // sounds.
            DaggerApp.getApplicationGraph().inject(this);

            addPreferencesFromResource(R.xml.preferences_ringtone);

            // The cast and the listener call assume the XML defines this key as a
            // RingtonePreference.
            ringtone = (RingtonePreference) findPreference("notification_sound");
            ringtone.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The new value is the picked URI as a String, and the summary is computed
                    // before the framework stores it, so the displayed title follows the pick at
                    // once.
                    ringtone.setSummary(updateSummaryText(getContext(), (String)newValue));
                    // Returning true lets the chosen ringtone be saved.
                    return true;
                }
            });
            // The initial summary comes from the stored message sound, using the same conversion
            // as later picks.
            ringtone.setSummary(updateSummaryText(getContext(), accountPreferences.getNotificationSound()));

            ringtoneGroups = (RingtonePreference) findPreference("notification_sound_groups");
            ringtoneGroups.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    ringtoneGroups.setSummary(updateSummaryText(getContext(), (String)newValue));
                    return true;
                }
            });
            // Group sounds follow the same path using their own stored value.
            ringtoneGroups.setSummary(updateSummaryText(getContext(), accountPreferences.getNotificationSoundGroups()));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Respond to the action bar's Up/Home button
            if (item.getItemId() == android.R.id.home) {
                // Up opens the main preferences screen and finishes this one.
                Intent upIntent = new Intent(getActivity(), PreferencesActivity.class);      
                startActivity(upIntent);
                getActivity().finish();
            }
            return super.onOptionsItemSelected(item);
        }
    }
}
