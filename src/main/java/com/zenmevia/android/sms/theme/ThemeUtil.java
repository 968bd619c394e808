/*
 * Lists installed theme packages, lets the user pick one, and activates a theme that an incoming
 * intent names. Theme packages are found as activities that answer INTENT_ACTION_THEME.
 * showChooser lists them in a dialog between a built-in default entry and a final entry that opens
 * download links; activateTheme saves the matching package's label, style and package name to the
 * account preferences. ThemeInfo carries each entry, and ApplicationsAdapter draws its icon and
 * title.
 */
package com.zenmevia.android.sms.theme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.account.AccountPreferences;

import java.util.ArrayList;
import java.util.List;

public class ThemeUtil
{
	public static final String INTENT_ACTION_THEME = "com.zenmevia.android.sms.intent.action.THEME";
	/**
	 * The extra's value is the package name of the theme to activate.
	 */
	private static final String INTENT_EXTRA_THEME_ACTIVATE = "com.zenmevia.android.sms.intent.extra.THEME_ACTIVATE";

	public interface ThemeChooseListener
	{
		public void onChoose(final ThemeInfo themeInfo);
	}

	/**
	 * A null styleName marks the find-more entry, and a null packageName marks the built-in theme.
	 */
	public static class ThemeInfo
	{
		private Drawable icon;
		private String title;
		private String styleName;
		private String packageName;

		public ThemeInfo(Drawable icon, String title, String styleName, String packageName)
		{
			this.icon = icon;
			this.title = title;
			this.styleName = styleName;
			this.packageName = packageName;
		}

		public Drawable getIcon()
		{
			return icon;
		}

		public String getTitle()
		{
			return title;
		}

		public String getStyleName()
		{
			return styleName;
		}

		public String getPackageName()
		{
			return packageName;
		}
	}

	public static void showChooser(final Context context, final ThemeChooseListener listener)
	{
		Intent intent = new Intent(ThemeUtil.INTENT_ACTION_THEME);
		final PackageManager pm = context.getPackageManager();
		List<ResolveInfo> rList = pm.queryIntentActivities(intent, 0);

		final ArrayList<ThemeInfo> themeInfos = new ArrayList<ThemeInfo>();
		// Style "Mysms" with no package is the combination ThemeManager treats as no external
		// theme.
		themeInfos.add(new ThemeInfo(
				context.getResources().getDrawable(R.drawable.sym_def_app_icon),
				context.getText(R.string.default_theme_name).toString(),
				"Mysms",
				null));
		for (ResolveInfo ri : rList)
		{
			themeInfos.add(
				new ThemeInfo(
					ri.loadIcon(pm),
					ri.loadLabel(pm).toString(),
					"Mysms",
					ri.activityInfo.packageName));
		}
		// The last entry has no icon and no style, and clicking it opens a download page instead
		// of choosing a theme.
		themeInfos.add(new ThemeInfo(null, context.getText(R.string.theme_chooser_find_more_text).toString(), null, null));

		ApplicationsAdapter ad = new ApplicationsAdapter(context, themeInfos);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.preference_theme_title);
		builder.setAdapter(ad, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int item)
			{
				// item is the clicked position, which matches the index in themeInfos because the
				// adapter is backed by the same list.
				ThemeInfo info = themeInfos.get(item);
				if (info.styleName == null)
				{
					// Tries the URLs in order and stops after the first one whose viewer starts;
					// if none starts, nothing happens.
					String[] themeDownloadUrls = context.getResources().getStringArray(R.array.theme_download_urls);
					for (String themeDownloadUrl : themeDownloadUrls)
					{
						try
						{
							Intent searchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(themeDownloadUrl));
							context.startActivity(searchIntent);
							break;
						}
						catch (Exception e)
						{
							// activity couldn't be started, try other url
						}
					}
				}
				else
				{
					listener.onChoose(info);
				}
				// The dialog is closed in both branches.
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Returns true only if the named package is installed and answers the theme action. The stored
	 * style is always "Mysms".
	 */
	public static final boolean activateTheme(Context context, Intent intent)
	{
		String themePackageName = intent.getStringExtra(INTENT_EXTRA_THEME_ACTIVATE);
		if (themePackageName != null)
		{
			PackageManager pm = context.getPackageManager();
			Intent pmIntent = new Intent(ThemeUtil.INTENT_ACTION_THEME);
			List<ResolveInfo> rList = pm.queryIntentActivities(pmIntent, 0);
			for (ResolveInfo ri : rList)
			{
				if (themePackageName.equals(ri.activityInfo.packageName))
				{
					AccountPreferences preferences = App.getAccountPreferences();
					preferences.setTheme(
						ri.loadLabel(pm).toString(),
						"Mysms",
						themePackageName);

					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Checks only that the extra is present; its value may still be null.
	 */
	public static final boolean isThemeActivateIntent(Intent intent)
	{
		return intent.hasExtra(INTENT_EXTRA_THEME_ACTIVATE);
	}

	private static class ApplicationsAdapter extends BaseAdapter
	{
		private List<ThemeInfo> infos = null;
		private Context context = null;

		public ApplicationsAdapter(Context context, List<ThemeInfo> infos)
		{
			this.context = context;
			this.infos = infos;
		}

		public int getCount()
		{
			return infos.size();
		}

		public Object getItem(int position)
		{
			return infos.get(position);
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Inflates a row only when there is no recycled view to reuse.
			if (convertView == null)
			{
				convertView = LayoutInflater.from(context).inflate(R.layout.chooser_list_item_view, parent, false);
			}

			ThemeInfo info = infos.get(position);

			ImageView ci = (ImageView) convertView.findViewById(R.id.icon);
			// For the find-more entry the icon is null, which clears the image in a reused row.
			ci.setImageDrawable(info.getIcon());

			TextView tv = (TextView) convertView.findViewById(R.id.name);
			tv.setText(info.getTitle());

			return convertView;
		}
	}
}
