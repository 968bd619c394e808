/*
 * Lets the user pick a theme package from a dialog, and activates a theme named in an incoming
 * intent. Theme packages are found as activities answering INTENT_ACTION_THEME. showChooser lists
 * the built-in default first, then each such package, then a "find more" entry, and passes the
 * picked ThemeInfo to a ThemeChooseListener. activateTheme saves a theme to the account
 * preferences only when the named package answers that action. The open dialog is kept in a static
 * field so the click handler can dismiss it.
 */
package com.zenmevia.android.lib.theme;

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

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.android.lib.activity.CustomAlertDialogBuilder;
import com.zenmevia.android.lib.util.AlertUtil;

import java.util.ArrayList;
import java.util.List;

public class ThemeUtil
{
    /**
     * Action that theme packages declare on an activity; both discovery and activation query
     * activities for it.
     */
    public static final String INTENT_ACTION_THEME = "com.zenmevia.android.sms.intent.action.THEME";
    /**
     * Extra carrying the package name of the theme to activate; isThemeActivateIntent only tests
     * for its presence.
     */
    private static final String INTENT_EXTRA_THEME_ACTIVATE = "com.zenmevia.android.sms.intent.extra.THEME_ACTIVATE";
    
    /**
     * Set by showChooser once the dialog is shown and dismissed by its click handler; a second
     * chooser overwrites it.
     */
    private static AlertDialog alert;
    
    /**
     * The list order fixes the click indexes. Index 0 is the default with a null package, and the
     * last index is "find more", the only entry with a null style name. The indexes between are
     * installed packages, each with style "Mysms". The given theme styles both the dialog and its
     * rows.
     */
    public static void showChooser(final Context context, final ThemeChooseListener listener, final MysmsTheme theme)
    {
        Intent themes = new Intent(INTENT_ACTION_THEME);
        final PackageManager pm = context.getPackageManager();
        List<ResolveInfo> results = pm.queryIntentActivities(themes, 0);
        final ArrayList<ThemeInfo> themeInfos = new ArrayList<ThemeInfo>();
        themeInfos.add(new ThemeInfo(context.getResources().getDrawable(R.drawable.sym_def_app_icon), context.getText(R.string.default_theme_name).toString(), "Mysms", null));
        for (ResolveInfo i : results)
        {
            themeInfos.add(new ThemeInfo(i.loadIcon(pm), i.loadLabel(pm).toString(), "Mysms", i.activityInfo.packageName));
        }
        themeInfos.add(new ThemeInfo(null, context.getText(R.string.theme_chooser_find_more_text).toString(), null, null));
        final ApplicationsAdapter adapter = new ApplicationsAdapter(context, themeInfos, theme);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                ThemeInfo i = themeInfos.get(which);
                // A null style name marks the "find more" entry, which opens a download page
                // instead of calling the listener.
                if (i.getStyleName() == null)
                {
                    // open the first download url that can be started
                    String[] locales = context.getResources().getStringArray(R.array.theme_download_urls);
                    for (String locale : locales)
                    {
                        try
                        {
                            Intent search = new Intent(Intent.ACTION_VIEW, Uri.parse(locale));
                            context.startActivity(search);
                            break;
                        }
                        catch (Exception e)
                        {
                            // try the next url
                        }
                    }
                }
                else
                {
                    listener.onChoose(i);
                }
                // Reached after either branch, so every choice closes the chooser.
                alert.dismiss();
            }
        };
        CustomAlertDialogBuilder builder = (CustomAlertDialogBuilder) AlertUtil.createThemedDialog(context, theme, context.getResources().getString(R.string.preference_theme_title), adapter, clickListener);
        alert = builder.show(true);
    }
    
    /**
     * Returns true only when the intent names a package that currently answers
     * INTENT_ACTION_THEME. That theme is saved with the package's label as its name and "Mysms" as
     * its style. A missing extra or an unknown package leaves the preferences unchanged and
     * returns false.
     */
    public static final boolean activateTheme(Context context, Intent intent)
    {
        boolean activated = false;
        String packageName = intent.getStringExtra(INTENT_EXTRA_THEME_ACTIVATE);
        if (packageName != null)
        {
            PackageManager pm = context.getPackageManager();
            Intent themes = new Intent(INTENT_ACTION_THEME);
            List<ResolveInfo> results = pm.queryIntentActivities(themes, 0);
            for (ResolveInfo i : results)
            {
                if (packageName.equals(i.activityInfo.packageName))
                {
                    AccountPreferences prefs = App.getAccountPreferences();
                    prefs.setTheme(i.loadLabel(pm).toString(), "Mysms", packageName);
                    activated = true;
                    break;
                }
            }
        }
        return activated;
    }

    public static final boolean isThemeActivateIntent(Intent intent)
    {
        return intent.hasExtra(INTENT_EXTRA_THEME_ACTIVATE);
    }
    
    /**
     * One chooser entry. A null style name marks "find more", and a null package with style
     * "Mysms" is the pair getTheme treats as the built-in default.
     */
    public static class ThemeInfo
    {
        private Drawable icon;
        private String title;
        private String styleName;
        private String packageName;

        public ThemeInfo(Drawable icon, String title, String styleName, String packageName)
        {
            super();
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
            return this.styleName;
        }
        
        public String getPackageName()
        {
            return this.packageName;
        }
    }
    
    public interface ThemeChooseListener
    {
        public void onChoose(ThemeInfo themeInfo);
    }
    
    /**
     * Rows are inflated from chooser_list_item_view or reused through convertView, then filled
     * with the entry's icon and title each time. The "find more" entry has a null icon, which
     * clears the reused image. The title is styled with chooserListItemTextStyle when a theme is
     * set.
     */
    private static class ApplicationsAdapter extends BaseAdapter
    {
        private List<ThemeInfo> infos = null;
        private Context context = null;
        private MysmsTheme theme;
        
        public ApplicationsAdapter(Context context, List<ThemeInfo> infos, MysmsTheme theme)
        {
            super();
            this.context = context;
            this.infos = infos;
            this.theme = theme;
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
            // The position doubles as the id, matching the index the dialog's click handler looks
            // up.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                convertView = LayoutInflater.from(context).inflate(R.layout.chooser_list_item_view, parent, false);
            }

            ThemeInfo info = infos.get(position);
            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            icon.setImageDrawable(info.getIcon());
            TextView text = (TextView) convertView.findViewById(R.id.name);
            text.setText(info.getTitle());
            if (theme != null)
            {
                theme.applyStyle(text, R.attr.chooserListItemTextStyle, R.styleable.chooserListItemText);
            }
            
            return convertView;
        }
    }
}
