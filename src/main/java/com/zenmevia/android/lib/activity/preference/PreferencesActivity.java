/*
 * Shows the settings through PreferencesActivityFragment, which the activity returns from
 * retrievePreferenceFragment. The fragment is injected and fills itself in onCreate, listens for
 * preference changes only between onResume and onPause, and rewrites the summaries on resume and
 * after each change, so values set in a dialog or on another screen show up. Clicks on the keys
 * handled in onPreferenceTreeClick open dialogs, other clicks go to the framework. The activity
 * itself only handles the result of the picture picker, which it passes on to the crop screen.
 */
package com.zenmevia.android.lib.activity.preference;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.android.lib.dagger.DaggerApp;
import com.zenmevia.android.lib.dialog.AboutDialog;
import com.zenmevia.android.lib.dialog.CrmMessageDialog;
import com.zenmevia.android.lib.dialog.ManualSyncDialog;
import com.zenmevia.android.lib.dialog.NotificationReminderIntervalDialog;
import com.zenmevia.android.lib.dialog.PlayStoreReviewDialog;
import com.zenmevia.android.lib.dialog.RatesDialog;
import com.zenmevia.android.lib.dialog.SmsLimitDialog;
import com.zenmevia.android.lib.dialog.SmsTotalLimitDialog;
import com.zenmevia.android.lib.dialog.WallpaperDialog;
import com.zenmevia.android.theme.activity.ThemedPreferenceActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.inject.Inject;

/**
 * The settings: the section whose preferences XML id is the extra preferences_type, as the
 * navigation drawer passes it, or without one all sections one after the other. The sub-screens
 * are opened by the intents in the XML, the number pickers and dialogs by the keys below.
 */
public class PreferencesActivity extends ThemedPreferenceActivity {

    /**
     * Order in which the sections are stacked when no preferences_type is given.
     */
    private static final int[] SECTIONS = { R.xml.preferences_send_receive, R.xml.preferences_notifications,
            R.xml.preferences_cloud_synchronization, R.xml.preferences_appearance, R.xml.preferences_about,
            R.xml.preferences_expert };

    @Override
    protected PreferenceFragment retrievePreferenceFragment() {
        return new PreferencesActivityFragment();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // the picture picked for WallpaperDialog (request 1) is cropped to a square as large as the
        // screen's larger side, which the thread's background fills; the crop screen saves it
        if (requestCode == 1 && resultCode == RESULT_OK) {
            startActivity(App.getIntentCropImage(this, data.getData(), 1f));
        }
    }

    public static class PreferencesActivityFragment extends PreferenceFragment implements
            SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * Null until inject runs in onCreate.
         */
        @Inject AccountPreferences accountPreferences;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Must run before onResume, whose updateSummaries reads accountPreferences.
            DaggerApp.getApplicationGraph().inject(this);

            // The extra is an XML resource id; a missing one reads as 0 and loads every section.
            int type = getActivity().getIntent().getIntExtra("preferences_type", 0);
            if (type != 0) {
                addPreferencesFromResource(type);
            } else {
                for (int section : SECTIONS) {
                    addPreferencesFromResource(section);
                }
            }
            // Runs on every creation of the fragment, after a rotation too.
            CrmMessageDialog.checkCrmEvent(getActivity(), 4);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Registered only while in front, paired with onPause; the summary refresh picks up
            // values changed while the screen was not listening.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
            updateSummaries();
        }

        @Override
        public void onPause() {
            // Unregistered before super.onPause, the reverse of the order in onResume.
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // The summaries are refreshed after every key, not only the ones handled here.
            if ("signature".equals(key)) {
                // the signature is also kept on the server
                accountPreferences.pushToServer();
            } else if ("debug".equals(key)) {
                // Logging follows the new debug value at once.
                App.configureLog(accountPreferences.isDebug());
            }
            updateSummaries();
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            Activity activity = getActivity();
            String key = preference.getKey();
            // Keys handled here open their dialog and return true so the framework does nothing
            // more; any other key, such as one with an intent from the XML, goes to super.
            if ("auto_delete_sms_limit".equals(key)) {
                new SmsLimitDialog(activity).show();
            } else if ("auto_delete_sms_total_limit".equals(key)) {
                new SmsTotalLimitDialog(activity).show();
            } else if ("notification_reminder_interval".equals(key)) {
                new NotificationReminderIntervalDialog(activity).show();
            } else if ("manual_sync".equals(key)) {
                new ManualSyncDialog(activity).show();
            } else if ("wallpaper".equals(key)) {
                new WallpaperDialog(activity).show();
            } else if ("about".equals(key)) {
                new AboutDialog(activity).show();
            } else if ("rates".equals(key)) {
                new RatesDialog(activity).show();
            } else if ("review".equals(key)) {
                new PlayStoreReviewDialog(activity).show();
            } else {
                return super.onPreferenceTreeClick(preferenceScreen, preference);
            }
            return true;
        }

        /**
         * Only the preferences of the sections shown are found.
         */
        private void updateSummaries() {
            String signature = accountPreferences.getSignature();
            // A null or empty signature shows the placeholder text instead.
            setSummary("signature", signature != null && signature.length() > 0 ? signature
                    : getString(R.string.preference_signature_summary_empty));
            // Both auto-delete summaries are set only when the auto-delete limit preference is on
            // screen, which also skips formatting the two strings.
            if (findPreference("auto_delete_sms_limit") != null) {
                setSummary("auto_delete_sms_limit", getString(R.string.preference_auto_delete_sms_limit_summary,
                        accountPreferences.getAutoDeleteSmsLimit()));
                setSummary("auto_delete_sms_total_limit", getString(R.string.preference_auto_delete_sms_total_limit_summary,
                        accountPreferences.getAutoDeleteSmsTotalLimit()));
            }

            int reminderInterval = accountPreferences.getNotificationReminderInterval();
            // Example: an interval of 15 is formatted into the reminder text; 0 or less shows the
            // disabled text.
            setSummary("notification_reminder_interval", reminderInterval > 0
                    ? getString(R.string.preference_notification_reminder_summary, reminderInterval)
                    : getString(R.string.preference_notification_reminder_disabled_summary));

            // the last message sync, and the last call sync when calls are synced
            SimpleDateFormat format = new SimpleDateFormat(getString(R.string.preference_manual_sync_date_format));
            // Stays null while no message sync has happened, which clears the summary.
            String syncSummary = null;
            if (accountPreferences.getLastMessageSyncTime() > 0) {
                syncSummary = getString(R.string.preference_manual_sync_date_summary,
                        format.format(new Date(accountPreferences.getLastMessageSyncTime())));
                // The call line goes below the message line, and only after a message sync, with
                // call logging on and a call sync time set.
                if (accountPreferences.isCallLogEnabled() && accountPreferences.getLastCallSyncTime() > 0) {
                    syncSummary += "\n" + getString(R.string.preference_manual_sync_date_calls_summary,
                            format.format(new Date(accountPreferences.getLastCallSyncTime())));
                }
            }
            setSummary("manual_sync", syncSummary);

            setSummary("version", App.getVersionName());
        }

        private void setSummary(String key, CharSequence summary) {
            // findPreference gives null for keys outside the loaded sections, and those keys are
            // skipped.
            Preference preference = findPreference(key);
            if (preference != null) {
                preference.setSummary(summary);
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Up leaves the settings
            if (item.getItemId() == android.R.id.home) {
                // Finishing returns to whatever screen opened the settings; true marks the item
                // handled.
                getActivity().finish();
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }
}
