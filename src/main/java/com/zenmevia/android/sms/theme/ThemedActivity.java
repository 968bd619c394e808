/*
 * Base activity that uses the user's selected theme in place of its own style. setTheme only
 * records the style id. onCreate resolves that id through the theme manager before super.onCreate.
 * onStart styles the window and calls applyTheme once. onRestart restarts the activity without
 * animation if a different theme object is now selected.
 */
package com.zenmevia.android.sms.theme;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.util.ics.IcsUtil;

import java.lang.reflect.Method;

public abstract class ThemedActivity extends Activity implements Themeable
{
	/**
	 * Looked up once by reflection. It stays null where the method is absent, and
	 * stopPendingTransition then catches the failed call.
	 */
	private static Method overridePendingTransition;

	static
	{
		initCompatibility();
	}

	private int themeResid;
	private boolean themeApplied;
	protected MysmsTheme theme;

	public ThemedActivity()
	{
		themeResid = R.style.Mysms;
	}

	@Override
	public void setTheme(int resid)
	{
		// Only recorded, not passed to super; onCreate applies it, so it takes effect only if
		// called before onCreate.
		themeResid = resid;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The theme is set before super.onCreate so the window is created with it.
		theme = App.getThemeManager().getTheme(themeResid);
		if (theme != null)
		{
			ThemeManager.setTheme(this, theme, themeResid);
		}
		else
		{
			super.setTheme(themeResid);
		}

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart()
	{
		// themeApplied limits the window styling and applyTheme to once per instance, even though
		// onStart runs again after each restart.
		if (theme != null && !themeApplied)
		{
			theme.applyStyle(getWindow());
			applyTheme(theme);
			themeApplied = true;
		}
		super.onStart();
	}

	@Override
	public abstract void applyTheme(MysmsTheme theme);

	@Override
	public void setContentView(int layoutResID)
	{
		super.setContentView(layoutResID);
		if (IcsUtil.useActionBar())
		{
			IcsUtil.getInstance(this).setActionBarBackground(this, theme, R.attr.actionBarBackground);
		}
	}

	@Override
	protected void onRestart()
	{
		reloadTheme();
		super.onRestart();
	}

	public void reloadTheme()
	{
		MysmsTheme newTheme = App.getThemeManager().getTheme(themeResid);
		// MysmsTheme does not override equals, so this compares identity. ThemeManager returns the
		// same cached object until the stored style or package changes, so a different object
		// means the selection changed.
		if ((theme != null && !theme.equals(newTheme)) || (theme == null && newTheme != null))
		{
			Intent intent = getIntent();
			// Called both before and after finish so that no transition animation plays while the
			// activity is recreated.
			stopPendingTransition();
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			finish();
			stopPendingTransition();
			startActivity(intent);
		}
	}

	/**
	 * Prepare for backward-compatible version of Activity.overridePendingTransition
	 */
	private static void initCompatibility()
	{
		try
		{
			overridePendingTransition =
					Activity.class.getMethod("overridePendingTransition", new Class []
			{
					int.class, int.class
			});
		}
		catch (NoSuchMethodException ignored)
		{
			// not available; ignore
		}
	}

	private void stopPendingTransition()
	{
		try
		{
			overridePendingTransition.invoke(this, 0, 0);
		}
		catch (Exception e)
		{
			// not available
		}
	}
}
