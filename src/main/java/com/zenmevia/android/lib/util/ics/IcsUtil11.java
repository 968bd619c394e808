/*
 * Implements the IcsUtil operations with the platform ActionBar, Activity.invalidateOptionsMenu
 * and modal multi-choice list selection. The lint annotation suppresses new-API warnings, so these
 * calls depend on the device supporting those APIs. createContextualMenu builds a
 * MultiChoiceModeListener that forwards action-mode events to a ContextualActionListener and keeps
 * it in a field. startActionMode reuses that field, so it does nothing until createContextualMenu
 * has run on the same instance.
 */
package com.zenmevia.android.lib.util.ics;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.ListView;

import com.zenmevia.android.lib.theme.MysmsTheme;

@SuppressLint("NewApi")
public class IcsUtil11 extends IcsUtil {

    /**
     * Only one listener is held, so a later createContextualMenu call replaces the one that
     * startActionMode uses.
     */
    private AbsListView.MultiChoiceModeListener multiChoiceModeListener;

    @Override
    public void actionBarDisplayHomeAsUp(Activity activity) {
        // getActionBar can return null, and each action bar method then does nothing.
        ActionBar ab = activity.getActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void actionBarHideTitle(Activity activity) {
        ActionBar ab = activity.getActionBar();
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(false);
        }
    }

    @Override
    public void actionBarSetTitle(Activity activity, CharSequence title, CharSequence subtitle) {
        ActionBar ab = activity.getActionBar();
        if (ab != null) {
            ab.setTitle(title);
            ab.setSubtitle(subtitle);
        }
    }

    @Override
    public void setActionBarBackground(Activity activity, MysmsTheme theme, int attr) {
        ActionBar ab = activity.getActionBar();
        if (ab != null) {
            // A null theme or a missing drawable leaves the current background unchanged.
            Drawable drawable = theme != null ? theme.getDrawable(attr) : null;
            if (drawable != null) {
                ab.setBackgroundDrawable(drawable);
            }
        }
    }

    @Override
    public void invalidateOptionsMenu(Activity activity) {
        activity.invalidateOptionsMenu();
    }
    
    @Override
    public void createContextualMenu(ListView listView, final int menuResId, final ContextualActionListener listener) {
        // Modal multiple choice lets checking items start the action mode defined by the listener
        // below.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        multiChoiceModeListener = new AbsListView.MultiChoiceModeListener() {

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the platform the menu was not changed.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                listener.onDestroy();
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {                
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(menuResId, menu);
                // The listener receives the inflated menu before onCreate runs, so its items are
                // available there.
                listener.setMenu(menu);
                listener.onCreate();
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                listener.onActionItemClicked(item);
                // Every item click ends the mode after the listener handles it, which in turn
                // triggers onDestroyActionMode and listener.onDestroy.
                mode.finish();
                return true;
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // The menu resource id is passed in place of the row id.
                listener.onItemCheckedStateChanged(position, menuResId, checked);
            }
        };

        listView.setMultiChoiceModeListener(multiChoiceModeListener);
    }
    
    @Override
    public void startActionMode(ViewParent parent, View originalView) {
        if (multiChoiceModeListener != null) {
            parent.startActionModeForChild(originalView, multiChoiceModeListener);
        }
    }
}
