/*
 * Fallback for platforms without an action bar. Every operation is an empty method, so callers can
 * invoke them unconditionally and nothing happens.
 */
package com.zenmevia.android.sms.util.ics;

import android.app.Activity;
import android.widget.ListView;

import com.zenmevia.android.sms.theme.MysmsTheme;

public class IcsUtil4  extends IcsUtil
{

  @Override
  public void actionBarDisplayHomeAsUp(Activity activity)
  {
  }

  @Override
  public void actionBarHideTitle(Activity activity)
  {
  }

  @Override
  public void actionBarSetTitle(Activity activity, CharSequence title, CharSequence subtitle)
  {
  }
  
  @Override
  public void setActionBarBackground(Activity activity , MysmsTheme theme, int resourceId)
  {
  }
  
  @Override
  public void invalidateOptionsMenu(Activity activity)
  {
  }

  /**
   * No multi-select mode is set up, so the listener's callbacks are never invoked.
   */
  @Override
  public void createContextualMenu(ListView listView, int menuResId, ContextualActionListener listener)
  {
  }
}
