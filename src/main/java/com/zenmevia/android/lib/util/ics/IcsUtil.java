/*
 * Wraps the platform ActionBar and contextual action mode behind one lazily created shared object.
 * The action bar helpers fetch the activity's bar and do nothing when it is null.
 * createContextualMenu puts a ListView into modal multi-choice mode and forwards every action mode
 * callback to a ContextualActionListener. The listener built there is also kept in the shared
 * object, so createContextualMenu must run before startActionMode can start anything, and the most
 * recent call decides which listener is used.
 */
package com.zenmevia.android.lib.util.ics;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.ListView;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.theme.MysmsTheme;
import com.zenmevia.android.lib.util.SystemUtil;

@SuppressLint("NewApi")
public class IcsUtil {

	/**
	 * Shared by every getInstance caller, so state stored on it is seen by all of them.
	 */
	private static IcsUtil instance;
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static IcsUtil getInstance(Context context) {
		if (instance == null) {
			instance = new IcsUtil();
		}
		return instance;
	}
	
    /**
     * Set by the most recent createContextualMenu call; because the instance is shared, a later
     * call for another list replaces it.
     */
    private AbsListView.MultiChoiceModeListener multiChoiceModeListener;
	
	/**
	 * True only when the platform supports an action bar and the Mysms theme is absent, uses an
	 * action bar or reports isUpdate.
	 */
	public static boolean useActionBar() {
		MysmsTheme theme = App.getThemeManager().getTheme(R.style.Mysms);
		return SystemUtil.supportsActionBar() && (theme == null || theme.usesActionBar() || theme.isUpdate());
	}
	
	/**
	 * getActionBar returns null when the window has no action bar, so this helper and the two
	 * after it then do nothing.
	 */
	public void actionBarDisplayHomeAsUp(Activity activity) {
		ActionBar ab = activity.getActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
		}
	}
	
	public void actionBarHideTitle(Activity activity) {
		ActionBar ab = activity.getActionBar();
		if (ab != null) {
			ab.setDisplayShowTitleEnabled(false);
		}
	}
	
	public void actionBarSetTitle(Activity activity, CharSequence title, CharSequence subtitle) {
		ActionBar ab = activity.getActionBar();
		if (ab != null) {
			ab.setTitle(title);
			ab.setSubtitle(subtitle);
		}
	}
	
	/**
	 * A null theme or a theme without the drawable leaves the current background.
	 */
	public void setActionBarBackground(Activity activity, MysmsTheme theme, int attr) {
		ActionBar ab = activity.getActionBar();
		Drawable drawable = theme != null ? theme.getDrawable(attr) : null;
		if (ab != null && drawable != null) {
			ab.setBackgroundDrawable(drawable);
		}
	}
	
	public void invalidateOptionsMenu(Activity activity) {
		activity.invalidateOptionsMenu();
	}
	
	/**
	 * Starts the contextual mode set up by createContextualMenu; does nothing before that.
	 */
	public void startActionMode(ViewParent parent, View originalView) {
		if (multiChoiceModeListener != null) {
			parent.startActionModeForChild(originalView, multiChoiceModeListener);
		}
	}
	
    @Deprecated
	public void createContextualMenu(ListView listView, final int menuResId, final ContextualActionListener listener) {
		// create contextual menu when user selects item
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        // Every callback delegates to listener, so per-list behaviour lives entirely in the
        // ContextualActionListener subclass.
        multiChoiceModeListener = new AbsListView.MultiChoiceModeListener() {
            public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {
                listener.onActionItemClicked(item);
                // Finishing after each action item closes the mode, which in turn calls
                // onDestroyActionMode and so listener.onDestroy.
                mode.finish();
                return true;
            }

            public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
            	// Returning false when the listener is disabled stops the action mode from
            	// starting.
            	if (listener.isEnabled()) {
	                mode.getMenuInflater().inflate(menuResId, menu);
	                // The menu is handed over before onCreate so onCreate can read getMenu; the
	                // mode is set only afterwards, so getActionMode inside onCreate does not yet
	                // return this mode.
	                listener.setMenu(menu);
	                listener.onCreate();
	                listener.setActionMode(mode);
	                return true;
            	}
            	else {
            		return false;
            	}
            }

            public void onDestroyActionMode(android.view.ActionMode mode) {
            	listener.onDestroy();
            }

            public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
                // False tells the framework the menu was not changed here.
                return false;
            }

            public void onItemCheckedStateChanged(android.view.ActionMode mode, int position, long id, boolean checked) {
            	listener.onItemCheckedStateChanged(position, id, checked);
            }
        };
        listView.setMultiChoiceModeListener(multiChoiceModeListener);
	}
	
    /**
     * Holds the menu and action mode handed over when a mode starts, plus an enabled flag that
     * starts true; only updateMenu must be implemented, and the other hooks do nothing by default.
     */
    public static abstract class ContextualActionListener {
    	
    	private ActionMode actionMode;
    	private Menu menu = null;
    	private boolean enabled = true;
    	
    	public void setActionMode(ActionMode actionMode) {
    		this.actionMode = actionMode;
    	}
    	
    	public ActionMode getActionMode() {
    		return actionMode;
    	}
    	
    	protected void setMenu(Menu menu) {
    		this.menu = menu;
    	}
    	
    	public Menu getMenu() {
    		return menu;
    	}
    	
    	public boolean isEnabled() {
    		return enabled;
    	}
    	
    	public void setEnabled(boolean enabled) {
    		this.enabled = enabled;
    	}
    	
    	public void onCreate() {}
    	public void onDestroy() {}
    	
    	public abstract void updateMenu();
    	
    	public void onActionItemClicked(MenuItem item) {}
    	public void onItemCheckedStateChanged(int position, long id, boolean checked) {}
    }
}
