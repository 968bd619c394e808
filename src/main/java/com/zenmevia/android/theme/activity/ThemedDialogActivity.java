/*
 * Picks a dialog theme from the parent-theme preference and a font size, and serves
 * CustomResources built from the base display metrics and configuration in place of the activity's
 * own resources.
 */
package com.zenmevia.android.theme.activity;

import android.app.Activity;
import android.content.res.Resources;

import com.zenmevia.android.theme.CustomResources;
import com.zenmevia.android.theme.R;
import com.zenmevia.android.theme.ThemePreferences;
import com.zenmevia.android.theme.util.ThemeUtil;

/**
 * Activity shown as a dialog, in the dialog style of the active theme (dark when the theme's
 * parent is "1") and the given font size. Colors read through getResources take the theme
 * preferences' values.
 */
public abstract class ThemedDialogActivity extends Activity {
	private CustomResources resources;

	/**
	 * Must be called before super.onCreate, since the window is built from the theme.
	 */
	public void applyTheme(int fontSize) {
		// Any parent value other than "1", including null, selects the light dialog style.
		int themeResId = "1".equals(ThemePreferences.getParentTheme(this)) ? R.style.MysmsDark_Dialog : R.style.Mysms_Dialog;
		setTheme(ThemeUtil.getFontThemeResId(fontSize, themeResId));
	}

	/**
	 * Re-reads the font size the subclass applies.
	 */
	public abstract void reloadFontSize();

	@Override
	public Resources getResources() {
		// Created on the first call from the base resources and then returned for every later call
		// on this activity.
		if (resources == null) {
			Resources base = super.getResources();
			resources = new CustomResources(this, base.getDisplayMetrics(), base.getConfiguration());
		}
		return resources;
	}
}
