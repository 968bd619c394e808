/*
 * Gives ListActivity the same run-time theming as the other themed activities. setTheme only
 * records a resource id, and onCreate resolves and applies it before the platform onCreate.
 * onStart styles the window and calls applyTheme once, and onRestart relaunches without animation
 * when the stored theme has changed. setContentView also themes the action bar background when the
 * action bar is in use.
 */
package com.zenmevia.android.lib.theme;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;

import com.zenmevia.android.theme.util.EasyTracker;
import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.util.ics.IcsUtil;

import java.lang.reflect.Method;

public abstract class ThemedListActivity extends ListActivity implements Themeable
{
    /**
     * Used when no subclass calls setTheme before onCreate.
     */
    private int themeResid = R.style.Mysms;
    private boolean themeApplied;
    
    protected MysmsTheme theme;
    
    /**
     * Null when the reflective lookup fails; stopPendingTransition then catches the resulting
     * exception and does nothing.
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
        theme = App.getThemeManager().getTheme(themeResid);
        if(theme != null)
        {
            ThemeManager.setTheme(this, theme, themeResid);
        }
        else
        {
            // With no stored theme, this falls back to the plain style resource through the
            // platform.
            super.setTheme(themeResid);
        }
        
        super.onCreate(savedInstanceState);
    }
 
    public void onStart()
    {
        if(theme != null && !themeApplied)
        {
            theme.applyStyle(getWindow());
            applyTheme(theme);
            themeApplied = true;
        }
        
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }
    
    protected void onRestart()
    {
        // Checked before super.onRestart, on each return from the stopped state.
        reloadTheme();
        super.onRestart();
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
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
    
    public void reloadTheme()
    {
        // restart the activity without animation when the current theme differs from the stored one
        MysmsTheme latestTheme = App.getThemeManager().getTheme(themeResid);
        // latestTheme may be null; if theme is null as well, nothing restarts.
        if((theme != null && !theme.equals(latestTheme)) || (theme == null && latestTheme != null))
        {
            Intent intent = getIntent();
            stopPendingTransition();
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            finish();
            stopPendingTransition();
            // Relaunches with the same intent, now flagged to skip animation, so the new instance
            // gets the same extras.
            startActivity(intent);
        }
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
    
    public abstract void applyTheme(MysmsTheme theme);
}
