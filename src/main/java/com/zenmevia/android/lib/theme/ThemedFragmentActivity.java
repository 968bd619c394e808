/*
 * Base for fragment activities whose theme can change at run time. setTheme only records a
 * resource id. onCreate resolves it through the theme manager and applies either the stored theme
 * or the plain resource before the platform onCreate. onStart styles the window and calls
 * applyTheme once, and onRestart relaunches the activity without animation when the stored theme
 * has changed. Content views, menus, action modes and configuration changes reapply action bar
 * theming.
 */
package com.zenmevia.android.lib.theme;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.FragmentActivity;
import android.view.ActionMode;
import android.view.Menu;

import com.zenmevia.android.theme.util.EasyTracker;
import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.util.ics.IcsUtil;

import java.lang.reflect.Method;

public abstract class ThemedFragmentActivity extends FragmentActivity implements Themeable
{
    /**
     * Default resource until a subclass calls setTheme, which only replaces this value.
     */
    private int themeResid = R.style.Mysms;
    private boolean themeApplied;
    
    /**
     * The theme chosen for this instance in onCreate.
     */
    protected MysmsTheme theme;

    /**
     * Looked up once per class load and left null if the lookup fails. The invoke in
     * stopPendingTransition then throws, and that exception is swallowed.
     */
    private static Method overridePendingTransition;
    
    static
    {
        initCompatibility();
    }

    @Override
    public void setTheme(int resid)
    {
        themeResid = resid;
    }
 
    protected void onCreate(Bundle savedInstanceState)
    {
        // Runs before super.onCreate, so the theme is in place before the platform builds the
        // window and views.
        theme = App.getThemeManager().getTheme(themeResid);
        if(theme != null)
        {
            ThemeManager.setTheme(this, theme, themeResid);
        }
        else
        {
            super.setTheme(themeResid);
        }
        
        super.onCreate(savedInstanceState);
    }
    
    public void onStart()
    {
        // onStart runs on every return to the foreground; themeApplied limits window styling and
        // applyTheme to the first call.
        if(theme != null && !themeApplied)
        {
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
        
        if(IcsUtil.useActionBar())
        {
            IcsUtil.getInstance(this).setActionBarBackground(this, theme, R.attr.actionBarBackground);
        }
    }
    
    protected void onRestart()
    {
        reloadTheme();
        super.onRestart();
    }
    
    protected void onStop()
    {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }
    
    public void reloadTheme()
    {
        // restart the activity without animation when the current theme differs from the stored one
        MysmsTheme latestTheme = App.getThemeManager().getTheme(themeResid);
        // Restarts when the themes differ or a theme appears where there was none; for example,
        // theme null with a stored theme now present makes the second clause true.
        if((theme != null && !theme.equals(latestTheme)) || (theme == null && latestTheme != null))
        {
            Intent intent = getIntent();
            // Called on both sides of finish, so neither the exit nor the relaunch plays a
            // transition.
            stopPendingTransition();
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            finish();
            stopPendingTransition();
            startActivity(intent);
        }
    }
 
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        
        // The Handler is created on the UI thread, so the action bar is re-themed there about 100
        // ms after the change is handled.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                ThemeManager.themeActionBar(ThemedFragmentActivity.this, theme);
            }
        }, 100);
    }
    
    private static void initCompatibility()
    {
        try
        {
            overridePendingTransition = Activity.class.getMethod("overridePendingTransition", new Class[] { Integer.TYPE, Integer.TYPE });
        }
        catch(NoSuchMethodException nsme)
        {
        }
    }
  
    private void stopPendingTransition()
    {
        try
        {
            overridePendingTransition.invoke(this, new Object[] { 0, 0 });
        }
        catch(Exception e)
        {
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        if(IcsUtil.useActionBar() && theme != null)
        {
            // Passes false for the options menu; onActionModeStarted passes true for the action
            // mode's items.
            ThemedActivity.themeMenuItems(this, theme, false);
        }
        return super.onCreateOptionsMenu(menu);
    }
    
    @SuppressLint("NewApi")
    @Override
    public void onActionModeStarted(ActionMode mode)
    {
        if(IcsUtil.useActionBar() && theme != null)
        {
            super.onActionModeStarted(mode);
            
            ThemedActivity.themeMenuItems(this, theme, true);
        }
    }

    public abstract void applyTheme(MysmsTheme theme);
}
