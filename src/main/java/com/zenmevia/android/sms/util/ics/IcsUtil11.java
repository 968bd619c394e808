/*
 * Drives the platform action bar and the modal multi-choice mode of a ListView. Each action-bar
 * method fetches the activity's ActionBar and does nothing when the activity has none.
 * createContextualMenu routes the list's action-mode callbacks to an
 * IcsUtil.ContextualActionListener. Menu creation hands the menu over and calls onCreate, a menu
 * click is forwarded and then ends the mode, and the end of the mode calls onDestroy.
 */
package com.zenmevia.android.sms.util.ics;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.ListView;

import com.zenmevia.android.sms.theme.MysmsTheme;

public class IcsUtil11  extends IcsUtil
{

  @Override
  public void actionBarDisplayHomeAsUp(Activity activity)
  {
    ActionBar actionBar = activity.getActionBar();
    
    if(actionBar != null)
    {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
  }

  @Override
  public void actionBarHideTitle(Activity activity)
  {
    ActionBar actionBar = activity.getActionBar();
    
    if(actionBar != null)
    {
      actionBar.setDisplayShowTitleEnabled(false);
    }
  }

  @Override
  public void actionBarSetTitle(Activity activity, CharSequence title, CharSequence subtitle)
  {
    ActionBar actionBar = activity.getActionBar();
    
    if(actionBar != null)
    {
      actionBar.setTitle(title);
      actionBar.setSubtitle(subtitle);
    }
  }
  
  @Override
  public void setActionBarBackground(Activity activity , MysmsTheme theme, int resourceId)
  {
    ActionBar actionBar = activity.getActionBar();
    if(actionBar != null)
    {
      // Without a theme, or without a drawable for the resource, the existing background is left
      // in place.
      Drawable background = theme != null ? theme.getDrawable(resourceId) : null;
      if(background != null)
      {
        actionBar.setBackgroundDrawable(background);
      }
    }
  }
  
  @Override
  public void invalidateOptionsMenu(Activity activity)
  {
    activity.invalidateOptionsMenu();
  }

  @Override
  public void createContextualMenu(ListView listView,final int menuResId,final IcsUtil.ContextualActionListener listener)
  {
    // In this mode, checking an item starts an action mode whose callbacks are the listener set
    // below.
    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
    listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener()
    {

      @Override
      public boolean onPrepareActionMode(ActionMode mode, Menu menu)
      {
        // Returning false tells the platform that the menu was not changed here.
        return false;
      }

      @Override
      public void onDestroyActionMode(ActionMode mode)
      {
        listener.onDestroy();
      }

      @Override
      public boolean onCreateActionMode(ActionMode mode, Menu menu)
      {
          MenuInflater inflater = mode.getMenuInflater();
          inflater.inflate(menuResId, menu);
          // The menu is stored first so that the listener's onCreate can already read it through
          // getMenu.
          listener.setMenu(menu);
          listener.onCreate();
        
        // Returning true lets the action mode start; false would cancel it.
        return true;
      }

      @Override
      public boolean onActionItemClicked(ActionMode mode, MenuItem item)
      {
        listener.onActionItemClicked(item);
        // Every click closes the mode after the listener has run, which in turn leads to
        // onDestroyActionMode and listener.onDestroy.
        mode.finish();
        return true;
      }

      @Override
      public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
      {
        listener.onItemCheckedStateChanged(position, id, checked);
      }
    });
    
  }
}
