/*
 * Applies the run-time theme scheme to the deprecated TabActivity. setTheme records the theme
 * resource, and onCreate resolves and applies it before the platform onCreate. onStart uses it
 * once to style the window and call applyTheme. onRestart checks it again and relaunches the
 * activity without animation when the stored theme has changed. Starts and stops are reported to
 * the tracker.
 */
package com.zenmevia.android.lib.theme;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;

import com.zenmevia.android.theme.util.EasyTracker;
import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.util.ics.IcsUtil;

import java.lang.reflect.Method;

@SuppressWarnings("deprecation")
public abstract class ThemedTabActivity extends TabActivity implements Themeable
{
    private int themeResid = R.style.Mysms;
    private boolean themeApplied;
    
    protected MysmsTheme theme;
    
    private static Method overridePendingTransition;
    
    static
    {
        initCompatibility();
    }
    
    
    /**
     * Final, so subclasses cannot change the recording; any call only changes which resource
     * onCreate resolves.
     */
    @Override
    public final void setTheme(int resid)
    {
        themeResid = resid;
    }
    
    protected void onCreate(Bundle savedInstanceState)
    {
        theme = App.getThemeManager().getTheme(themeResid);
        if(theme != null)
        {
            // Applied before super.onCreate, so the activity's window and views are built with
            // this theme.
            ThemeManager.setTheme(this, theme, themeResid);
        }
        else
        {
            super.setTheme(themeResid);
        }
        
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);
        
        if(IcsUtil.useActionBar())
        {
            // theme can be null here when no stored theme exists; it is passed on as is.
            IcsUtil.getInstance(this).setActionBarBackground(this, theme, R.attr.actionBarBackground);
        }
    }
 
    public void onStart()
    {
        if(theme != null && !themeApplied)
        {
            theme.applyStyle(getWindow());
            applyTheme(theme);
            // Set so that later onStart calls skip window styling and applyTheme.
            themeApplied = true;
        }
        
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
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
        // For example, a stored theme replaced while this activity was stopped makes equals false
        // and triggers the relaunch.
        if((theme != null && !theme.equals(latestTheme)) || (theme == null && latestTheme != null))
        {
            Intent intent = getIntent();
            stopPendingTransition();
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            finish();
            stopPendingTransition();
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
            // Zero enter and exit animations; any reflection failure is ignored.
            overridePendingTransition.invoke(this, new Object[] { 0, 0 });
        }
        catch(Exception e)
        {
        }
    }
    
    public abstract void applyTheme(MysmsTheme theme);
}
