/*
 * Preference activity that applies the theme the manager holds for its style resource. setTheme
 * only records the resource, and onCreate applies it before the preference activity is created.
 * onStart styles the window and calls the subclass hook applyTheme once per instance. onRestart
 * restarts the activity with its own intent when the manager's theme has changed.
 */
package com.zenmevia.android.sms.theme;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.R;

import java.lang.reflect.Method;

public abstract class ThemedPreferenceActivity extends PreferenceActivity implements Themeable {
  
  protected MysmsTheme theme;
  
  private int themeResid;
  
  private boolean themeApplied;
  
  private static Method overridePendingTransition;
  
  public ThemedPreferenceActivity() {
    super();
    this.themeResid = R.style.Mysms;
  }
  
  @Override
  public void setTheme(int resid) {
    // Only records the resource; onCreate picks the manager's theme for it, or passes it to the
    // platform setTheme when the manager has none.
    themeResid = resid;
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    theme = App.getThemeManager().getTheme(themeResid);
    if (theme != null) {
        ThemeManager.setTheme(this, theme, themeResid);
    }
    else {
      super.setTheme(themeResid);
    }
    super.onCreate(savedInstanceState);
  }
  
  @Override
  public void onStart()
  {
    if (theme != null && !themeApplied) {
      theme.applyStyle(getWindow());
      applyTheme(theme);
      themeApplied = true;
    }
    super.onStart();
  }
  
  @Override
  protected void onRestart() {
    reloadTheme();
    super.onRestart();
  }
  
  @Override
  public abstract void applyTheme(MysmsTheme theme);
  
  public void reloadTheme() {
    MysmsTheme newTheme = App.getThemeManager().getTheme(themeResid);
    // A restart happens when the theme differs or has just become available; with no theme before
    // and after, the activity simply resumes.
    if ((theme != null && !theme.equals(newTheme)) || (theme == null && newTheme != null)) {
      Intent intent = getIntent();
      // Called both before finish and after it to suppress the exit and enter animations. If the
      // reflective lookup failed, the null field makes invoke throw, and the catch makes this a
      // no-op.
      stopPendingTransition();
      intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
      finish();
      stopPendingTransition();
      startActivity(intent);
    }
  }
  
  static
  {
    initCompatibility();
  }
  
  private static void initCompatibility() {
    try {
      overridePendingTransition = Activity.class.getMethod("overridePendingTransition", new Class[] { Integer.TYPE, Integer.TYPE });
    }
    catch (NoSuchMethodException nsme) {
    }
  }
  
  private void stopPendingTransition() {
    try {
      overridePendingTransition.invoke(this, new Object[] { Integer.valueOf(0), Integer.valueOf(0) });
    }
    catch (Exception e) {
    }
  }
}
