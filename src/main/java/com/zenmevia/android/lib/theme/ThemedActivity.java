/*
 * Base activity that applies the user's theme for its screen style before the window is created,
 * and restarts itself without animation when the theme choice changes. A subclass picks its screen
 * style through setTheme before onCreate. It also implements applyTheme, which onStart calls once
 * after the window has been styled. Action bar parts are restyled through platform ids and
 * reflection, and failures there are ignored. Activity start and stop are reported to EasyTracker.
 */
package com.zenmevia.android.lib.theme;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.zenmevia.android.theme.util.EasyTracker;
import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.util.ics.IcsUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public abstract class ThemedActivity extends Activity implements Themeable
{
    /**
     * Looked up once by the static initializer. It stays null when Activity lacks the method, and
     * stopPendingTransition then swallows the failed call.
     */
    private static Method overridePendingTransition;

    /**
     * Screen style recorded by setTheme, R.style.Mysms by default. It serves both as the
     * ThemeManager cache key and as the style layered onto the theme.
     */
    private int themeResid = R.style.Mysms;
    /**
     * The theme chosen for this instance in onCreate.
     */
    protected MysmsTheme theme;
    /**
     * Ensures the window styling and applyTheme run only on the first onStart of this instance,
     * not on each return to the foreground.
     */
    private boolean themeApplied;
    
    static
    {
        initCompatibility();
    }

    /**
     * Only records the id; super.setTheme is not called here. onCreate applies the style, so a
     * call made after onCreate has no effect until the activity is recreated.
     */
    @Override
    public void setTheme(int resid)
    {
        themeResid = resid;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // A null theme means the built-in default, so the plain resource style is set through the
        // platform instead.
        theme = App.getThemeManager().getTheme(themeResid);
        
        if (theme != null)
        {
            // theme needs to be set before super.onCreate
            ThemeManager.setTheme(this, theme, themeResid);
        }
        else
        {
            super.setTheme(themeResid);
        }
        
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected void onStart()
    {
        // theme needs to be applied before super.onStart
        if (theme != null && !themeApplied)
        {
            // The window is styled before subclasses restyle their own views in applyTheme.
            theme.applyStyle(getWindow());
            applyTheme(theme);
            themeApplied = true;
        }
        
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }
    
    @Override
    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);
        // Runs on each setContentView(int) call, after the layout exists. The theme may be null
        // here when the default is in use.
        if (IcsUtil.useActionBar())
        {
            IcsUtil.getInstance(this).setActionBarBackground(this, theme, R.attr.actionBarBackground);
        }
    }
    
    @Override
    protected void onRestart()
    {
        // Re-checks the theme whenever the activity comes back from being stopped, so a theme
        // change made meanwhile takes effect.
        reloadTheme();
        super.onRestart();
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    /**
     * Restarts only when the theme changed, as judged by MysmsTheme.equals. Example: moving from
     * the default (null) to an installed theme restarts the activity, while staying on the default
     * does not. The original intent is reused, so the new instance gets the same extras.
     */
    public void reloadTheme()
    {
        MysmsTheme newTheme = App.getThemeManager().getTheme(themeResid);
        
        if ((theme != null && !theme.equals(newTheme)) || (theme == null && newTheme != null))
        {
            Intent intent = this.getIntent();
            // The transition is suppressed both before and after finish, and the relaunch carries
            // FLAG_ACTIVITY_NO_ANIMATION, so the restart is not animated.
            stopPendingTransition();
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            this.finish();
            stopPendingTransition();
            this.startActivity(intent);
        }
    }

    private static void initCompatibility()
    {
        try
        {
            overridePendingTransition = Activity.class.getMethod( "overridePendingTransition", new Class[] {Integer.TYPE,Integer.TYPE } );
        }
        catch ( NoSuchMethodException e )
        {
            // method not available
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
            // method not available
        }
    }
    
    @Override
    public abstract void applyTheme(MysmsTheme theme);

    /*** action bar ***/
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        if (IcsUtil.useActionBar() && theme != null)
        {
            themeMenuItems(this, theme, false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @SuppressLint("NewApi")
    @Override
    public void onActionModeStarted(ActionMode mode)
    {
        if (IcsUtil.useActionBar() && theme != null)
        {
            super.onActionModeStarted(mode);
            themeMenuItems(this, theme, true);
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        
        // The recolour is posted to run 100 ms later on this thread's looper. It uses whatever
        // theme the field holds then; a null theme makes themeActionBar do nothing.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            public void run()
            {
                ThemeManager.themeActionBar(ThemedActivity.this, theme);
            }
        }, 100);
    }
    
    /**
     * Replaces the overflow button image with the drawable the theme gives for
     * actionOverflowButtonStyle; in action mode it also replaces the done image. The views are
     * reached through the platform action_bar id and private fields of internal platform classes.
     * Any failure, such as a missing class or field, silently leaves the images as they were. The
     * context must be an Activity.
     */
    public static void themeMenuItems(Context context, MysmsTheme theme, boolean contextMenu)
    {
        // overflow image
        Drawable overflowIcon = MysmsTheme.getThemedDrawable(null, theme, android.R.attr.actionOverflowButtonStyle);
        try
        {
            if (overflowIcon != null)
            {
                // In action mode, the private mContextView field is read from the action bar view
                // class. Otherwise the menu view class is matched against the action bar's
                // children.
                Class<?> view = Class.forName(contextMenu ? "com.android.internal.widget.ActionBarView" : "com.android.internal.view.menu.ActionMenuView");
                ViewGroup topLevel = (ViewGroup) ((Activity) context).getWindow().findViewById(Resources.getSystem().getIdentifier("action_bar", "id", "android"));
                
                ImageButton overflow = null;
                if (topLevel != null && contextMenu)
                {
                    Field field = view.getDeclaredField("mContextView");
                    field.setAccessible(true);
                    ViewGroup mContextView = (ViewGroup) field.get(topLevel);
                    // The overflow button is taken as the last child of the context view's second
                    // child, and the done image as the first child of its first child.
                    ViewGroup actionView = (ViewGroup) mContextView.getChildAt(1);
                    overflow = (ImageButton) actionView.getChildAt(actionView.getChildCount() - 1);
                    
                    // change done image for contextmenu
                    ImageView imageView = (ImageView) ((ViewGroup) mContextView.getChildAt(0)).getChildAt(0);
                    // The bundled ab_done drawable is passed to getThemedDrawable together with
                    // the actionModeCloseDrawable attribute.
                    Drawable done = App.getContext().getResources().getDrawable(R.drawable.ab_done);
                    done = MysmsTheme.getThemedDrawable(done, theme, android.R.attr.actionModeCloseDrawable);
                    imageView.setImageDrawable(done);
                }
                else if (topLevel != null)
                {
                    View actionMenuView = null;
                    // If several children match the menu view class, the last one wins.
                    for (int i = 0; i < topLevel.getChildCount(); i++) {
                        View t = topLevel.getChildAt(i);
                        if (t != null && view.isInstance(t)) {
                            actionMenuView = t;
                        }
                    }
                    
                    if (actionMenuView != null)
                    {
                        // The overflow button is read from the menu view's presenter through its
                        // private mOverflowButton field. It may be null, in which case no image is
                        // set.
                        Field mPresenterField = view.getDeclaredField("mPresenter");
                        mPresenterField.setAccessible(true);
                        Object actionMenuPresenter = mPresenterField.get(actionMenuView);
                
                        Field mOverflowButtonField = Class.forName("com.android.internal.view.menu.ActionMenuPresenter").getDeclaredField("mOverflowButton");
                        mOverflowButtonField.setAccessible(true);
                        overflow = (ImageButton) mOverflowButtonField.get(actionMenuPresenter);
                    }
                }
                
                if (overflow != null)
                {
                    overflow.setImageDrawable(overflowIcon);
                }
            }
        }
        catch (Exception e)
        {
        }
    }
}
