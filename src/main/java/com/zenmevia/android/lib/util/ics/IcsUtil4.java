/*
 * Implements every IcsUtil operation as an empty method. Callers using this variant get no action
 * bar changes, no menu invalidation and no contextual multi-select, and can still call each method
 * unconditionally.
 */
package com.zenmevia.android.lib.util.ics;

import android.app.Activity;
import android.view.View;
import android.view.ViewParent;
import android.widget.ListView;

import com.zenmevia.android.lib.theme.MysmsTheme;

public class IcsUtil4 extends IcsUtil {

    @Override
    public void actionBarDisplayHomeAsUp(Activity activity) {
    }
    
    @Override
    public void actionBarHideTitle(Activity activity) {
    }
    
    @Override
    public void actionBarSetTitle(Activity activity, CharSequence title, CharSequence subtitle) {
    }

    @Override
    public void setActionBarBackground(Activity activity, MysmsTheme theme, int attr) {
        // ics feature only
    }

    @Override
    public void invalidateOptionsMenu(Activity activity) {
    }
    
    @Override
    public void createContextualMenu(ListView listView, final int menuResId, final ContextualActionListener listener) {
        // ics feature only
    }
    
    @Override
    public void startActionMode(ViewParent parent, View originalView) {
        // ics feature only
    }
 }
