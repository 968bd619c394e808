/*
 * Shows the DashClock preference screen and lets the user change its single-line limit through a
 * number picker dialog. onCreate loads the screen from XML, takes the shared account preferences
 * and wires the limit entry's click listener. A click opens a picker seeded with the stored limit.
 * When the dialog stops, the last picked number is saved and updateLimit rereads the stored value
 * to refresh the entry's summary.
 */
package com.zenmevia.android.lib.activity.preference;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.android.lib.dialog.NumberPickerDialog;

public class PreferencesDashClockActivity extends PreferenceActivity implements
        Preference.OnPreferenceClickListener {
    
    private Preference lineLimit = null;
    private AccountPreferences prefs;

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_dash_clock);
        
        prefs = App.getAccountPreferences();
        
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_TITLE
                | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);
        
        // findPreference returns null when no entry has this key, so the key must exist in
        // preferences_dash_clock or the next line throws a NullPointerException.
        lineLimit = this.findPreference("dashclock_single_line_limit");
        lineLimit.setOnPreferenceClickListener(this);
        // Called once here so the summary shows the stored limit before the user opens the picker.
        updateLimit();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // The home/up action only finishes this screen rather than starting a parent activity.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (lineLimit.equals(preference)) {
            new NumberPickerDialog(
                    this, prefs.getDashClockSingleLineLimit(), 
                    10, 100, 1,
                    R.string.preference_dashclock_single_line_limit_title, 0) {

                // Starts at the stored limit, so if onNumberSet is never called, onStop writes
                // back the same value unchanged.
                private int number = prefs.getDashClockSingleLineLimit();
                
                @Override
                protected void onStop() {
                    super.onStop();
                    // Saving happens whenever the dialog stops, not only on a confirm, so the last
                    // number passed to onNumberSet is the one kept.
                    prefs.setDashClockSingleLineLimit(number);
                    updateLimit();
                }
                
                @Override
                public void onNumberSet(int number) {
                    this.number = number;
                    
                }
            }.show();
        }
        
        // Returning false reports the click as unhandled, so the default preference click handling
        // still runs.
        return false;
    }

    private void updateLimit() {
        // Reads from the preferences rather than the dialog, so the summary matches what was
        // actually saved; a stored 40 is formatted into the summary string.
        int limit = prefs.getDashClockSingleLineLimit();
        lineLimit.setSummary(getString(
                R.string.preference_dashclock_single_line_limit_summary, limit));
    }
}
