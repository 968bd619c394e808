/*
 * Shows the message list as a popup that, on platforms where SystemUtil reports no support for the
 * clear-task intent flag, closes itself when the home key is pressed. For this, the window type is
 * changed once the window is attached, so onKeyDown receives the home key and calls finish.
 */
package com.zenmevia.android.lib.activity;

import android.view.KeyEvent;

import com.zenmevia.android.lib.util.SystemUtil;

public class MessageListPopupActivity extends MessageListActivity
{
    /**
     * Fixed once when the class loads; true only when the clear-task flag is not supported.
     */
    private static boolean FINISH_ON_HOME_PRESS = !SystemUtil.supportsFlagActivityClearTask();
    
    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        if (FINISH_ON_HOME_PRESS)
        {
            // keyguard window type, so the home key is delivered to onKeyDown
            getWindow().setType(2004);
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_HOME && FINISH_ON_HOME_PRESS)
        {
            finish();
        }
        // The key event is still passed on after finish so the base class handles it as usual.
        return super.onKeyDown(keyCode, event);
    }
}
