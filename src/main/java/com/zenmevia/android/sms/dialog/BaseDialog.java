/*
 * When the action bar isn't used, replaces the window title with a title view inside its own
 * layout. All content then goes into that layout's content container, so callers use setTitle and
 * setContentView as usual. It also holds one action listener, which is notified with an ACTION
 * constant; the back key reports ACTION_CANCEL.
 */
package com.zenmevia.android.sms.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.util.ics.IcsUtil;

public class BaseDialog extends Dialog {

    public static final int ACTION_OK = 0;
    public static final int ACTION_CANCEL = 1;
    public static final int ACTION_NEXT = 2;
    TextView textViewTitle;
    ViewGroup content;
    /**
     * True when the in-layout title is used instead of the window title; this is decided in the
     * constructor before init runs.
     */
    private boolean override = false;
    OnActionListener onActionListener;

    public BaseDialog(Context context) {
        super(context, R.style.Mysms_Dialog);

        if (!IcsUtil.useActionBar()) {
            override = true;
        }

        init();
    }

    protected void init() {
        if (override) {
            // The no-title feature must be requested before the title layout is set as content.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            content = (ViewGroup) getLayoutInflater().inflate(R.layout.dialog_title_view, null);
            super.setContentView(R.layout.dialog_title_view);
            // Content ends up as the container inside the layout just set, and later
            // setContentView calls add into it.
            content = (ViewGroup) findViewById(R.id.content);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        if (override) {
            textViewTitle = (TextView) findViewById(R.id.title);
            textViewTitle.setText(title);
        } else {
            super.setTitle(title);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        if (override) {
            // The layout is inflated and passed to the View overload, so it is added inside the
            // container rather than replacing the title layout.
            setContentView(getLayoutInflater().inflate(layoutResID, null));
        } else {
            super.setContentView(layoutResID);
        }
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        if (override) {
            content.addView(view, params);
        } else {
            super.setContentView(view, params);
        }
    }

    @Override
    public void setContentView(View view) {
        if (override) {
            content.addView(view);
        } else {
            super.setContentView(view);
        }
    }

    public void setOnActionListener(OnActionListener listener) {
        this.onActionListener = listener;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of a back press fires ACTION_CANCEL, so holding the key doesn't
        // report it again; the event still reaches the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            fireAction(ACTION_CANCEL);
        }
        return super.onKeyDown(keyCode, event);
    }

    protected void fireAction(int action) {
        if (onActionListener != null) {
            onActionListener.onAction(action);
        }
    }

    public interface OnActionListener {
        public void onAction(int action);
    }
}
