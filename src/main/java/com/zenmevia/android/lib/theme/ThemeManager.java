/*
 * Finds, caches and applies the themes that style each screen. getTheme reads the chosen style
 * name and theme package from AccountPreferences and empties its cache whenever that pair changes.
 * It then loads one theme per screen style id through loadThemeFromPackage, trying a
 * screen-specific sub-style before the base style. setTheme copies a loaded theme onto a context's
 * Resources.Theme and layers a platform base theme, the screen style and a fixed override style on
 * top. It then restyles the action bar's up indicator and its title colours through
 * themeActionBar. The static helpers share no state; only getTheme uses the instance fields.
 */
package com.zenmevia.android.lib.theme;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.android.lib.util.SystemUtil;
import com.zenmevia.android.lib.util.ics.IcsUtil;

import org.apache.log4j.Logger;

public class ThemeManager
{
    private static Logger logger = Logger.getLogger(ThemeManager.class);
    
    private AccountPreferences accountPreferences;
    private Context context;
    /**
     * Loaded themes keyed by screen style resource id. A failed load stores null, and get returns
     * null for it as for a missing key, so getTheme retries the load on its next call.
     */
    private SparseArray<MysmsTheme> themes;
    /**
     * Style name and package name joined as one string, naming the selection the cache was filled
     * for. It is null until the first getTheme call, so that first call always clears the cache
     * and sets it. Java string concatenation turns a null package into "null": style "Mysms" with
     * no package gives "Mysmsnull".
     */
    private String themeCacheToken;
    
    public ThemeManager(Context context, AccountPreferences accountPreferences)
    {
        this.context = context;
        this.accountPreferences = accountPreferences;
        this.themes = new SparseArray<MysmsTheme>();
    }
    
    /**
     * Returns null for the built-in default, which callers take as "apply the plain resource
     * style". Otherwise it returns the cached or newly loaded theme for this screen style, or null
     * if neither the sub-style nor the base style could be loaded.
     */
    public MysmsTheme getTheme(int themeResid)
    {
        String themeStyle = accountPreferences.getThemeStyle();
        String themePackageName = accountPreferences.getThemePackageName();
        
        String styleAndPackageName = themeStyle + themePackageName;
        // Changing either the style or the package gives a different token, so every cached theme
        // is dropped rather than served under the old selection.
        if (!styleAndPackageName.equals(themeCacheToken))
        {
            // invalidate themes when token check fails
            this.themes.clear();
            this.themeCacheToken = styleAndPackageName;
        }
        
        MysmsTheme theme = themes.get(themeResid);
        
        if (theme == null)
        {
            // The default selection (no package, style "Mysms") loads nothing. Any other pair is
            // loaded, including a named style from this app's own resources when the package is
            // null.
            if (!(themePackageName == null && themeStyle.equals("Mysms")))
            {
                // Example: for R.style.Mysms_MessageList with style "Mysms" the first attempt is
                // the style "Mysms.MessageList". If the package has no such style, the plain
                // "Mysms" style is loaded instead.
                String themeSubName = getSubThemeName(themeResid);
                if (themeSubName != null)
                {
                    theme = loadThemeFromPackage(context, themePackageName, themeStyle + "." + themeSubName);
                }
                if (theme == null)
                {
                    theme = loadThemeFromPackage(context, themePackageName, themeStyle);
                }
                themes.put(themeResid, theme);
            }
        }
        
        return theme;
    }
    
    /**
     * Applies a loaded theme to a context's theme and must run before the activity's
     * super.onCreate, as ThemedActivity does. A null theme does nothing. A theme marked isUpdate
     * only gets the screen style forced over the current theme. Any other theme replaces the
     * current theme and is rebuilt in layers.
     */
    public static void setTheme(ContextThemeWrapper context, MysmsTheme theme, int themeResid)
    {
        if (theme != null)
        {
            if (theme.isUpdate())
            {
                Resources.Theme t = context.getTheme();
                t.applyStyle(themeResid, true);
            }
            else
            {
                Resources.Theme t = context.getTheme();
                // setTo replaces every attribute with the package theme's, so anything set on this
                // context earlier is gone and the screen style has to be applied again below.
                t.setTo(theme.getTheme());
                
                // workaround for android styles (e.g using @android:style/...)
                if (!isAndroidThemeApplied(t))
                {
                    if (SystemUtil.supportsActionBar() && (theme == null || theme.usesActionBar() || theme.isUpdate()))
                    {
                        // Floating windows get the dialog theme, wallpaper windows the wallpaper
                        // theme and all others the plain theme; floating is checked first, so it
                        // wins when both flags are set.
                        t.applyStyle(theme.isWindowFloating() ? android.R.style.Theme_Holo_Dialog : theme.isWindowShowWallpaper() ? android.R.style.Theme_Holo_Wallpaper : android.R.style.Theme_Holo, false);
                    }
                    else
                    {
                        t.applyStyle(theme.isWindowFloating() ? android.R.style.Theme_Dialog : theme.isWindowShowWallpaper() ? android.R.style.Theme_Wallpaper : android.R.style.Theme, false);
                    }
                }
                
                // overriding values and attributes from standard theme
                t.applyStyle(themeResid, false);
                // The screen style above is applied without force and so only fills attributes the
                // package theme leaves unset. OverrideStandardTheme is forced last, so its values
                // beat both the package theme and the screen style.
                t.applyStyle(R.style.OverrideStandardTheme, true);
    
                // change up home indicator on actionbars
                if (IcsUtil.useActionBar() && theme.usesActionBar())
                {
                    // Only an Activity has a window to search. Other contexts, and themes that
                    // yield no homeAsUpIndicator drawable, keep the platform's own up image.
                    if (context instanceof Activity)
                    {
                        Drawable upDrawable = MysmsTheme.getThemedDrawable(null, theme, android.R.attr.homeAsUpIndicator);
                        if (upDrawable != null)
                        {
                            // getIdentifier returns 0 when the platform has no internal "up" id,
                            // which skips the replacement.
                            int id = Resources.getSystem().getIdentifier("up", "id", "android");
                            if (id > 0)
                            {
                                // jb does not handle resource id correctly
                                ImageView upImageView;
                                // On Jelly Bean and earlier the image is reached by walking from
                                // the decor view to action_bar and then to its second child. If
                                // any step fails, for example with a null or a wrong cast, it
                                // falls back to an activity-wide findViewById.
                                if (SystemUtil.SDK_VERSION <= Build.VERSION_CODES.JELLY_BEAN)
                                {
                                    try
                                    {
                                        View decorView = ((Activity) context).getWindow().getDecorView();
                                        ViewGroup actionBar = (ViewGroup) decorView.findViewById(Resources.getSystem().getIdentifier("action_bar", "id", "android"));
                                        ViewGroup actionBarLayout = (ViewGroup) actionBar.getChildAt(1);
                                        upImageView = (ImageView) actionBarLayout.findViewById(id); 
                                    }
                                    catch (Exception e)
                                    {
                                        if (logger.isInfoEnabled())
                                        {
                                            logger.info("unable to find home is up image", e);
                                        }
                                        upImageView = (ImageView) ((Activity) context).findViewById(id);
                                    }
                                }
                                else
                                {
                                    upImageView = (ImageView) ((Activity) context).findViewById(id);
                                }
                                
                                if (upImageView != null)
                                {
                                    ViewGroup.LayoutParams params = null;
                                    // Copying existing FrameLayout params and setting them again
                                    // after the new drawable keeps the up image's layout; other
                                    // param types are left untouched.
                                    if (upImageView.getLayoutParams() instanceof FrameLayout.LayoutParams)
                                    {
                                        params = new FrameLayout.LayoutParams(upImageView.getLayoutParams());
                                    }
                                    upImageView.setImageDrawable(upDrawable);
                                    if (params != null)
                                    {
                                        upImageView.setLayoutParams(params);
                                    }
                                }
                            }
                        }
                    }
                }
                
                // Runs even for a non-Activity context; themeActionBar checks that itself.
                themeActionBar(context, theme);
            }
        }
    }

    /**
     * Recolours the platform action bar title and subtitle TextViews, found by their internal ids.
     * It uses the colour the theme gives for actionBarTitleStyle or actionBarSubTitleStyle, with
     * the view's current default colour as the fallback. It does nothing without an action bar,
     * for a non-Activity context or a null theme; a missing view is skipped on its own.
     */
    public static void themeActionBar(Context context, MysmsTheme theme)
    {
        // change title and subtitle text color
        if (IcsUtil.useActionBar() && context instanceof Activity)
        {
            if (theme != null)
            {
                int id = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
                TextView titleText = ((TextView) ((Activity) context).findViewById(id));
                if (titleText != null)
                {
                    int color = theme.getTextColor(R.attr.actionBarTitleStyle, titleText.getTextColors().getDefaultColor());
                    titleText.setTextColor(color);
                }
                int idSub = Resources.getSystem().getIdentifier("action_bar_subtitle", "id", "android");
                TextView subTitleText = ((TextView) ((Activity) context).findViewById(idSub));
                if (subTitleText != null)
                {
                    int color = theme.getTextColor(R.attr.actionBarSubTitleStyle, subTitleText.getTextColors().getDefaultColor());
                    subTitleText.setTextColor(color);
                }
            }
        }
    }
    
    /**
     * Checks a single attribute, windowShowWallpaper, on the given theme. setTheme uses a false
     * result as its cue to layer a platform base theme under the package theme.
     */
    public static boolean isAndroidThemeApplied(Resources.Theme theme)
    {
        TypedArray a = theme.obtainStyledAttributes(new int[]{ android.R.attr.windowShowWallpaper });
        return a.getIndexCount() > 0 && a.getIndex(0) == android.R.attr.windowShowWallpaper;
    }
    
    /**
     * Builds a theme from a named style in another installed package's resources, or in this app's
     * resources when packageName is null. The result holds the package name, those Resources and a
     * fresh Theme. It returns null when the name does not resolve or an exception occurs; errors
     * are logged, never thrown.
     */
    public static MysmsTheme loadThemeFromPackage(Context context, String packageName, String styleName)
    {
        MysmsTheme theme = null;
        Resources resources = null;
        try
        {
            if (packageName == null)
            {
                resources = context.getResources();
            }
            else
            {
                PackageManager packageManager = context.getPackageManager();
                resources = packageManager.getResourcesForApplication(packageName);
            }
            
            // Style names resolve per package, so the search uses the theme package, or this app's
            // own package name when packageName is null. getIdentifier gives 0 for an unknown
            // name.
            int styleId = resources.getIdentifier(styleName, "style",
                    packageName == null ? context.getPackageName() : packageName);
            if (styleId > 0)
            {
                Resources.Theme t = resources.newTheme();
                // A new theme starts empty, so forcing the style fills it entirely from that style
                // and its parents.
                t.applyStyle(styleId, true);
                theme = new MysmsTheme(packageName, resources, t);
            }
            else
            {
                if (logger.isDebugEnabled())
                {
                    logger.info("resource couldn't be loaded: "+styleId);
                }
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
            logger.error("resource couldn't be loaded: ", e);
        }
        catch (Exception e)
        {
            logger.error("resource couldn't be loaded: ", e);
        }
        
        return theme;
    }
    
    /**
     * Maps each known screen style to the suffix that getTheme appends to the chosen style name.
     * Dotted suffixes such as "MessageList.Bubble" give nested names like
     * "Mysms.MessageList.Bubble". Any other id gives null, so getTheme goes straight to the base
     * style.
     */
    private static String getSubThemeName(int themeResid)
    {
        String name = null;
        
        if (themeResid == R.style.Mysms_ComposeMessage)
        {
            name = "ComposeMessage";
        }
        else if (themeResid == R.style.Mysms_ConversationList)
        {
            name = "ConversationList";
        }
        else if (themeResid == R.style.Mysms_MessageList)
        {
            name = "MessageList";
        }
        else if (themeResid == R.style.Mysms_MessageList_Bubble)
        {
            name = "MessageList.Bubble";
        }
        else if (themeResid == R.style.Mysms_Dialog)
        {
            name = "Dialog";
        }
        else if (themeResid == R.style.Mysms_Dialog_ComposeMessage)
        {
            name = "Dialog.ComposeMessage";
        }
        else if (themeResid == R.style.Mysms_Dialog_NotifyPopup)
        {
            name = "Dialog.NotifyPopup";
        }
        else if (themeResid == R.style.Mysms_Settings)
        {
            name = "Settings";
        }
        else if (themeResid == R.style.Mysms_GroupCreate)
        {
            name = "GroupCreate";
        }
        else if (themeResid == R.style.Mysms_ProductTour)
        {
            name = "ProductTour";
        }
        else if (themeResid == R.style.Mysms_FriendsList)
        {
            name = "FriendsList";
        }
        
        return name;
    }
}
