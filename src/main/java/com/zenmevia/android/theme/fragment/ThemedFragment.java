/*
 * Inflates layouts through a LayoutInflater that is cloned once, on the first call, into a context
 * themed with the font-size variant of the given theme. Later calls reuse that cached inflater and
 * ignore their themeId and inflater arguments.
 */
package com.zenmevia.android.theme.fragment;

import android.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenmevia.android.theme.ThemePreferences;
import com.zenmevia.android.theme.util.ThemeUtil;

public class ThemedFragment extends Fragment
{
  private LayoutInflater layoutInflater;

  public View inflate(int themeId, int layoutId, LayoutInflater themeLayoutInflater, ViewGroup root)
  {
    if (layoutInflater == null)
    {
      themeId = ThemeUtil.getFontThemeResId(ThemePreferences.getFontSize(getActivity()), themeId);
      layoutInflater = themeLayoutInflater.cloneInContext(new ContextThemeWrapper(getActivity(), themeId));
    }

    // With attachToRoot false, root only supplies layout parameters and the caller adds the view
    // itself.
    return layoutInflater.inflate(layoutId, root, false);
  }


}
