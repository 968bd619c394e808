/*
 * Applies the alert dialog theming to BaseDialog. init resolves the dialog theme and adjusts the
 * context's Resources.Theme before BaseDialog's own init runs. The first show styles the window,
 * the title view and the title divider, then calls the subclass's applyTheme. onStart reports each
 * display to the tracker.
 */
package com.zenmevia.android.lib.theme;

import android.content.Context;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;

import com.zenmevia.android.theme.util.EasyTracker;
import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.dialog.BaseDialog;

public abstract class ThemedBaseDialog extends BaseDialog
{
    protected MysmsTheme theme;
    boolean themeApplied;

    public ThemedBaseDialog(Context context)
    {
        super(context);
    }
    
    public void onStart()
    {
        super.onStart();
        EasyTracker.getTracker().sendView(getClass().getName());
    }
    
    @Override
    protected void init()
    {
        theme = App.getThemeManager().getTheme(R.style.Mysms_Dialog);
        if(theme != null)
        {
            Resources.Theme dialogTheme = ((ContextThemeWrapper)getContext()).getTheme();
            
            if(theme.isUpdate())
            {
                dialogTheme.applyStyle(R.style.Mysms_Dialog, true);
            }
            else
            {
                dialogTheme.setTo(theme.getTheme());
                dialogTheme.applyStyle(android.R.style.Theme_Dialog, false);
                dialogTheme.applyStyle(R.style.Mysms, false);
            }
        }
        
        // Runs after the theme adjustments, so BaseDialog's init works with the adjusted theme.
        super.init();
    }
    
    @Override
    public void show()
    {
        // themeApplied limits this styling to the first show of each instance.
        if(theme != null && !themeApplied)
        {
            theme.applyStyle(getWindow());
            theme.applyStyle(getTitleView(), R.attr.alertDialogTitleStyle, R.styleable.alertDialogTitle);
            theme.applyStyle(getTitleDivider(), R.attr.alertDialogDividerStyle, R.styleable.contentDivider);
            // The subclass hook runs after the window, title and divider have been styled.
            applyTheme(theme);
            themeApplied = true;
        }
        
        super.show();
    }

    public abstract void applyTheme(MysmsTheme theme);
}
