/*
 * Applies the font-size variant of whatever theme is set on the activity, and rebuilds the screen
 * by restarting it with its own intent so new theme values take effect.
 */
package com.zenmevia.android.theme.activity;

import android.content.Intent;

import com.zenmevia.android.theme.ThemePreferences;
import com.zenmevia.android.theme.util.ThemeUtil;

/**
 * Toolbar activity whose theme follows the user's font size and that can rebuild itself after the
 * theme changed.
 */
public class ThemedActivity extends ToolbarActivity {

	/**
	 * The manifest theme is swapped for its Small or Large variant when the font size asks for
	 * one.
	 */
	@Override
	public void setTheme(int resid) {
		// The font size is read from the preferences on every call, so a changed size applies the
		// next time the activity is created.
		super.setTheme(ThemeUtil.getFontThemeResId(ThemePreferences.getFontSize(this), resid));
	}

	/**
	 * Restarts this screen without animation so it is built again with the current theme colors.
	 * The positions are handed to the new instance as the extras selected_position and
	 * selected_position_y; a null position removes the extra, so no stale scroll position is
	 * restored.
	 */
	public void resetActivity(Integer selectedPosition, Integer selectedPositionY) {
		// Reuses this activity's own intent, so its action and other extras carry over to the new
		// instance.
		Intent intent = getIntent();
		if (selectedPosition != null) {
			intent.putExtra("selected_position", selectedPosition.intValue());
		} else {
			intent.removeExtra("selected_position");
		}
		if (selectedPositionY != null) {
			intent.putExtra("selected_position_y", selectedPositionY.intValue());
		} else {
			intent.removeExtra("selected_position_y");
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		// Zero transitions around both finish and startActivity, together with
		// FLAG_ACTIVITY_NO_ANIMATION, make the swap happen without any visible animation.
		finish();
		overridePendingTransition(0, 0);
		startActivity(intent);
		overridePendingTransition(0, 0);
	}
}
