/*
 * Styles dialogs with the theme the manager holds for the dialog style. init rewrites the
 * context's theme before BaseDialog's own init runs, and show styles the window and calls the
 * subclass hook applyTheme once per instance. With no theme, both steps are skipped.
 */
package com.zenmevia.android.sms.theme;

import android.content.Context;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.dialog.BaseDialog;

public abstract class ThemedBaseDialog extends BaseDialog {
  
  protected MysmsTheme theme;
  
  boolean themeApplied;
  
  public ThemedBaseDialog (Context context) {
    super(context);
  }
  
  @Override
  protected void init() {
    theme = App.getThemeManager().getTheme(R.style.Mysms_Dialog);
    if (theme != null) {
      Resources.Theme windowTheme = ((ContextThemeWrapper)getContext()).getTheme();
      // Force true lets the dialog style override attributes already set; the other branch passes
      // false, so those styles only fill attributes the copied theme lacks.
      if (theme.isUpdate()) {
        windowTheme.applyStyle(R.style.Mysms_Dialog, true);
      }
      else {
        windowTheme.setTo(theme.getTheme());
        windowTheme.applyStyle(android.R.style.Theme_Dialog, false);
        windowTheme.applyStyle(R.style.Mysms, false);
      }
    }
    super.init();
  }
  
  @Override
  public void show()
  {
    if (theme != null && !themeApplied) {
      theme.applyStyle(getWindow());
      applyTheme(theme);
      themeApplied = true;
    }
    super.show();
  }
  
  public abstract void applyTheme(MysmsTheme theme);
}
