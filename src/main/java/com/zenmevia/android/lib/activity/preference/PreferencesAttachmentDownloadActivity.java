/*
 * Settings screen for attachment downloads: the fragment loads the attachment-download preferences
 * XML, and Up reopens the main settings before finishing.
 */
package com.zenmevia.android.lib.activity.preference;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.theme.activity.ThemedPreferenceActivity;

/**
 * What AttachmentDownloadService fetches on Wi-Fi, on mobile data and when roaming.
 */
public class PreferencesAttachmentDownloadActivity extends ThemedPreferenceActivity {
    @Override
    protected PreferenceFragment retrievePreferenceFragment() {
        return new PreferencesAttachmentDownloadActivityFragment();
    }

    public static class PreferencesAttachmentDownloadActivityFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Every preference here comes from the XML; nothing in this screen's code reads or
            // writes them.
            addPreferencesFromResource(R.xml.preferences_attachment_download);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Up goes to the settings, as on the other settings screens.
            if (item.getItemId() == android.R.id.home) {
                // The intent carries no preferences_type, so the main settings open with all
                // sections.
                startActivity(new Intent(getActivity(), PreferencesActivity.class));
                getActivity().finish();
            }
            // The result of super is returned also after finishing.
            return super.onOptionsItemSelected(item);
        }
    }
}
