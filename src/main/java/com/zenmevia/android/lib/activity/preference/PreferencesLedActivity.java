/*
 * LED settings screen. The fragment loads the LED preferences XML and takes over clicks on the two
 * colour keys: each opens a ColorPickerDialog seeded with the stored colour and writes the colour
 * it reports into AccountPreferences. Every other click goes to the framework, and Up reopens the
 * main settings before finishing.
 */
package com.zenmevia.android.lib.activity.preference;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.android.lib.dagger.DaggerApp;
import com.zenmevia.android.theme.activity.ThemedPreferenceActivity;
import com.zenmevia.android.theme.dialog.ColorPickerDialog;

import javax.inject.Inject;

/**
 * LED settings: on or off for messages and for group chats, and the colour of each, picked in the
 * colour picker. A contact's own colour (RingtonePreferences) goes before these.
 */
public class PreferencesLedActivity extends ThemedPreferenceActivity {
    @Override
    protected PreferenceFragment retrievePreferenceFragment() {
        return new PreferencesLedActivityFragment();
    }

    public static class PreferencesLedActivityFragment extends PreferenceFragment {
        /**
         * Null until inject runs in onCreate; the colour listeners read and write it.
         */
        @Inject AccountPreferences accountPreferences;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            DaggerApp.getApplicationGraph().inject(this);

            addPreferencesFromResource(R.xml.preferences_led);
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            if ("notification_led_messages_color".equals(preference.getKey())) {
                // The last argument is the stored colour, so the picker opens on the current
                // value.
                new ColorPickerDialog().show(getActivity(), new ColorPicker.OnColorChangedListener() {
                    @Override
                    public void onColorChanged(int color) {
                        // Written into AccountPreferences each time the picker reports a colour.
                        accountPreferences.setNotificationLedMessagesColor(color);
                    }
                }, accountPreferences.getNotificationLedMessagesColor());
                // True marks the click handled, so the framework does not act on the preference
                // further.
                return true;
            } else if ("notification_led_groups_color".equals(preference.getKey())) {
                new ColorPickerDialog().show(getActivity(), new ColorPicker.OnColorChangedListener() {
                    @Override
                    public void onColorChanged(int color) {
                        accountPreferences.setNotificationLedGroupsColor(color);
                    }
                }, accountPreferences.getNotificationLedGroupsColor());
                return true;
            }
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Up goes to the settings, as on the other settings screens.
            if (item.getItemId() == android.R.id.home) {
                // No preferences_type is passed, so the main settings show all sections.
                startActivity(new Intent(getActivity(), PreferencesActivity.class));
                getActivity().finish();
            }
            return super.onOptionsItemSelected(item);
        }
    }
}
