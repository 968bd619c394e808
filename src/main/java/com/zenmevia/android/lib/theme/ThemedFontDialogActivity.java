/*
 * A dialog activity base that reads the account font size when it is constructed and passes it to
 * applyTheme before super.onCreate, so the theme is in place before any views exist. On restart,
 * reloadFontSize copies any changed font size from the preferences into the stored field.
 */
package com.zenmevia.android.lib.theme;

import android.os.Bundle;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.theme.activity.ThemedDialogActivity;

public abstract class ThemedFontDialogActivity extends ThemedDialogActivity {

    private int fontSize;

    public ThemedFontDialogActivity() {
        super();
        fontSize = App.getAccountPreferences()
                .getFontSize();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        applyTheme(fontSize);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void reloadFontSize() {
        if (App.getAccountPreferences()
                .getFontSize() != fontSize) {
            fontSize = App.getAccountPreferences()
                    .getFontSize();
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
    }

    @Override
    protected void onRestart() {
        reloadFontSize();
        super.onRestart();
    }
}
