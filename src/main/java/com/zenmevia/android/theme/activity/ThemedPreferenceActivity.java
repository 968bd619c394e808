package com.zenmevia.android.theme.activity;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.zenmevia.android.theme.R;

/**
 * Base for preference screens: a themed activity with the toolbar showing Up, hosting the
 * preference fragment its subclass returns.
 */
public abstract class ThemedPreferenceActivity extends ThemedActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.preferences_activity);
        initToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null)
        {
            PreferenceFragment fragment = retrievePreferenceFragment();
            // The fragments handle the Up button in onOptionsItemSelected, which they only receive
            // with an options menu.
            fragment.setHasOptionsMenu(true);
            getFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
    }
    
    protected abstract PreferenceFragment retrievePreferenceFragment();
}
