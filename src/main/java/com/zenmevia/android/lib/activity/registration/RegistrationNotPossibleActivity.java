/*
 * Shows a fixed screen with a toolbar but no window title, telling the user that registration
 * cannot go on; the no-title feature is requested before content is set, as the platform requires.
 */
package com.zenmevia.android.lib.activity.registration;

import android.os.Bundle;
import android.view.Window;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.theme.activity.ToolbarActivity;

public class RegistrationNotPossibleActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_not_possible_activity);
        initToolbar(false);
        getToolbar().setLogo(com.zenmevia.android.lib.R.drawable.logo);
    }
    
}
