/*
 * Gives alert dialogs the app's dialog theme. onCreate looks up the theme for the dialog style and
 * adjusts the context's Resources.Theme to match it. show then styles the window and calls the
 * subclass's applyTheme once before the dialog is displayed. onStart reports each display to the
 * tracker under the concrete class name.
 */
package com.zenmevia.android.lib.theme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Window;

import com.zenmevia.android.theme.util.EasyTracker;
import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.util.AlertUtil;
import com.zenmevia.android.lib.util.ics.IcsUtil;

public abstract class ThemedAlertDialog extends AlertDialog
{
    protected MysmsTheme theme;
    /**
     * Set after the first styling in show, so later shows skip it.
     */
    boolean themeApplied;
    
    public ThemedAlertDialog(Context context)
    {
        super(context);
    }
    
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        theme = App.getThemeManager().getTheme(R.style.Mysms_Dialog);
        if(theme != null)
        {
            // The context passed to the constructor must be a ContextThemeWrapper, such as an
            // Activity, or this cast throws.
            Resources.Theme dialogTheme = ((ContextThemeWrapper)getContext()).getTheme();
            
            if(theme.isUpdate())
            {
                dialogTheme.applyStyle(R.style.Mysms_Dialog, true);
            }
            else
            {
                // Copies the stored theme, then layers the platform dialog style and the app style
                // with force false, so they only fill attributes the copy does not already define.
                dialogTheme.setTo(theme.getTheme());
                dialogTheme.applyStyle(android.R.style.Theme_Dialog, false);
                dialogTheme.applyStyle(R.style.Mysms, false);
            }
        }
    }
    
    public void onStart()
    {
        super.onStart();
        EasyTracker.getTracker().sendView(getClass().getName());
    }
    
    public void show()
    {
        Window window = getWindow();

        if(theme != null && !themeApplied)
        {
            theme.applyStyle(window);
            applyTheme(theme);
            themeApplied = true;
        }
        
        super.show();
        
        if(IcsUtil.useActionBar())
        {
            AlertUtil.themeDialog(window, theme);
        }
    }

    public abstract void applyTheme(MysmsTheme theme);
}
