/*
 * Picks, once per process, an implementation of a small set of action-bar and contextual-menu
 * operations that suits the device, so callers need no platform checks of their own. getInstance
 * loads a subclass by name through reflection and caches it in a static field. useActionBar
 * combines the same platform check with the current theme. ContextualActionListener is the
 * callback object an implementation drives while a multi-select list menu is open.
 */
package com.zenmevia.android.sms.util.ics;

import android.app.Activity;
import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.theme.MysmsTheme;
import com.zenmevia.android.sms.util.SystemUtil;

public abstract class IcsUtil
{
  private static IcsUtil instance;
  
  public static IcsUtil getInstance(Context context)
  {
    if(instance == null)
    {
      // The suffix is appended to this class's fully qualified name, so the result names IcsUtil11
      // when the action bar is supported and IcsUtil4 otherwise.
      String apiClass = IcsUtil.class.getName() + (SystemUtil.supportsActionBar() ? "11" : "4");
      
      try
      {
        Class<? extends IcsUtil> adapter = Class.forName(apiClass).asSubclass(IcsUtil.class);
        instance = adapter.newInstance();
      }
      catch (Exception e)
      {
        // A missing class or a failed instantiation surfaces as an unchecked exception; instance
        // stays null, so the next call tries again.
        throw new IllegalStateException(e);
      }
    }
    
    return instance;
  }
  
  public static boolean useActionBar()
  {
    MysmsTheme theme = App.getThemeManager().getTheme(R.style.Mysms);
    // True only on action-bar devices, and then only if no theme is found, the theme uses the
    // action bar, or it reports isUpdate.
    return SystemUtil.supportsActionBar() && (theme == null || theme.usesActionBar() || theme.isUpdate());
  }
  
  public abstract void actionBarDisplayHomeAsUp(Activity activity);
  public abstract void actionBarHideTitle(Activity activity);
  public abstract void actionBarSetTitle(Activity activity , CharSequence title, CharSequence subtitle);
  public abstract void invalidateOptionsMenu(Activity activity);
  public abstract void createContextualMenu(ListView listView,final int menuResId,final IcsUtil.ContextualActionListener listener);
  public abstract void setActionBarBackground(Activity activity, MysmsTheme theme, int resourceId);
  
  public static abstract class ContextualActionListener
  {
    /**
     * Stays null until an implementation hands over the inflated menu; IcsUtil11 does so just
     * before calling onCreate.
     */
    private Menu menu = null;
    
    protected void setMenu(Menu menu)
    {
      this.menu = menu;
    }
    
    public Menu getMenu()
    {
      return menu;
    }
    
    public void onCreate()
    {     
    }
    
    public void onDestroy()
    {     
    }
    
    public abstract void updateMenu();

    public void onActionItemClicked(MenuItem item)
    {
    }

    public void onItemCheckedStateChanged(int position, long id, boolean checked)
    {
    }

  }
}
