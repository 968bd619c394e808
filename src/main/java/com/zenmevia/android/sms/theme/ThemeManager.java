/*
 * Builds MysmsTheme objects from the user's stored theme style and package, keeps one per activity
 * style id, and applies them to an activity's Theme. getTheme empties the cache whenever the
 * stored style or package changes, then tries a style named style.SubTheme and falls back to the
 * bare style. setTheme either overlays the activity style on the current theme, or copies the
 * package theme and layers a platform base theme and the activity style beneath it.
 * loadThemeFromPackage reads from the app's own resources when no package is given.
 */
package com.zenmevia.android.sms.theme;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.account.AccountPreferences;
import com.zenmevia.android.sms.util.SystemUtil;

public class ThemeManager
{
	private Context context;
	private AccountPreferences accountPreferences;
	private SparseArray<MysmsTheme> themes;
	private String themeCacheToken;

	public ThemeManager(Context context, AccountPreferences accountPreferences)
	{
		this.context = context;
		this.accountPreferences = accountPreferences;
		this.themes = new SparseArray<MysmsTheme>();
	}

	public MysmsTheme getTheme(int themeResId)
	{
		String style = accountPreferences.getThemeStyle();
		String packageName = accountPreferences.getThemePackageName();

		// The concatenated style and package form the key for the whole cache; for example style
		// "Mysms" with a null package gives "Mysmsnull".
		String newThemeCacheToken = style + packageName;
		if (!newThemeCacheToken.equals(themeCacheToken))
		{
			themes.clear();
			themeCacheToken = newThemeCacheToken;
		}

		MysmsTheme theme = themes.get(themeResId);
		if (theme == null)
		{
			// The plain "Mysms" style with no package means no external theme, so null is returned
			// and the activity keeps its own style.
			if (packageName != null || !style.equals("Mysms"))
			{
				String subTheme = getSubThemeName(themeResId);
				if (subTheme != null)
				{
					// For example, style "Custom" with Mysms_Dialog_ComposeMessage first looks for
					// a style named "Custom.Dialog.ComposeMessage".
					theme = loadThemeFromPackage(context, packageName, style + "." + subTheme);
				}

				if (theme == null)
				{
					theme = loadThemeFromPackage(context, packageName, style);
				}
				themes.put(themeResId, theme);
			}
		}
		return theme;
	}

	public static void setTheme(ContextThemeWrapper context, MysmsTheme theme, int themeResid)
	{
		if (theme != null)
		{
			if (theme.isUpdate())
			{
				// Update themes only lay the activity style over the activity's existing theme,
				// with force set so the style's values win.
				context.getTheme().applyStyle(themeResid, true);
			}
			else
			{
				Theme t = context.getTheme();
				// setTo copies all of the package theme's attributes into the activity's theme.
				t.setTo(theme.getTheme());

				// When the copied theme lacks windowShowWallpaper, a platform base theme is
				// applied without force, so it only fills in what is missing. A dialog base is
				// used for floating themes and a wallpaper base for wallpaper themes; Holo
				// variants are used only where an action bar is supported and the theme asks for
				// one.
				if (!isAndroidThemeApplied(t))
				{
					if (SystemUtil.supportsActionBar())
					{
						if (theme == null || theme.usesActionBar() || theme.isUpdate())
						{
							t.applyStyle(theme.isWindowFloating() ? android.R.style.Theme_Holo_Dialog
									: theme.isWindowShowWallpaper() ? android.R.style.Theme_Holo_Wallpaper
											: android.R.style.Theme_Holo, false);
						}
						else
						{
							t.applyStyle(theme.isWindowFloating() ? android.R.style.Theme_Dialog
									: theme.isWindowShowWallpaper() ? android.R.style.Theme_Wallpaper
											: android.R.style.Theme, false);
						}
					}
					else
					{
						t.applyStyle(theme.isWindowFloating() ? android.R.style.Theme_Dialog
								: theme.isWindowShowWallpaper() ? android.R.style.Theme_Wallpaper
										: android.R.style.Theme, false);
					}
				}

				// Applied last without force, so values already in the theme take precedence over
				// the activity style.
				t.applyStyle(themeResid, false);
			}
		}
	}

	/**
	 * True when the theme defines windowShowWallpaper, which is read as a sign that a platform
	 * base theme is already part of it.
	 */
	public static boolean isAndroidThemeApplied(Theme t)
	{
		TypedArray array = t.obtainStyledAttributes(new int [] { android.R.attr.windowShowWallpaper });
		return array.getIndexCount() > 0 && array.getIndex(0) == android.R.attr.windowShowWallpaper;
	}

	/**
	 * Returns null on any failure and logs it; a style name that is not found gives resid 0 and is
	 * logged as info.
	 */
	public static MysmsTheme loadThemeFromPackage(Context context, String packageName, String style)
	{
		try
		{
			Resources res = packageName == null ? context.getResources() :
					context.getPackageManager().getResourcesForApplication(packageName);
			int resid = res.getIdentifier(style, "style",
					packageName == null ? context.getPackageName() : packageName);
			if (resid > 0)
			{
				Theme theme = res.newTheme();
				theme.applyStyle(resid, true);
				return new MysmsTheme(packageName, res, theme);
			}
			App.info("resource couldn't be loaded: " + resid);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			App.error("resource couldn't be loaded: ", e);
		}
		catch (Exception e)
		{
			App.error("resource couldn't be loaded: ", e);
		}
		return null;
	}

	/**
	 * Maps activity style ids to the suffix used for a sub-theme. Any other id gives null, so only
	 * the bare style is tried.
	 */
	private static String getSubThemeName(int resid)
	{
		String name = null;
		switch (resid)
		{
			case R.style.Mysms_ComposeMessage:
				name = "ComposeMessage";
				break;
			case R.style.Mysms_Dialog:
				name = "Dialog";
				break;
			case R.style.Mysms_Dialog_ComposeMessage:
				name = "Dialog.ComposeMessage";
				break;
			case R.style.Mysms_Dialog_NotifyPopup:
				name = "Dialog.NotifyPopup";
				break;
			case R.style.Mysms_MessageList:
				name = "MessageList";
				break;
			case R.style.Mysms_MessageList_Bubble:
				name = "MessageList.Bubble";
				break;
			case R.style.Mysms_ConversationList:
				name = "ConversationList";
				break;
		}
		return name;
	}
}
