/*
 * An abstract dialog base that applies the app's current dialog theme to its context on
 * construction and styles its window on first show. Without the action bar, it drops the window
 * title and writes titles into a title view inside the layout. With the action bar, it hides the
 * layout's title bar and uses the normal window title. Content can only be set from a layout
 * resource, because the View overloads ignore their argument. It also notifies an optional close
 * listener when stopped and carries a Bundle for callers.
 */
package com.zenmevia.android.sms.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.theme.MysmsTheme;
import com.zenmevia.android.sms.util.ics.IcsUtil;

public abstract class ContainerDialog extends Dialog {

    /**
     * True when the layout's own title view replaces the window title; this is decided once in
     * init.
     */
    private boolean override = false;
    protected MysmsTheme theme;
    private boolean themeApplied;

    private OnCloseListener onCloseListener;

    protected ContainerDialog(Context context) {
        super(context);
        init();
    }

    protected ContainerDialog(Context context, int theme) {
        super(context, theme);
        init();
    }

    protected ContainerDialog(Context context, boolean cancelable,
            DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init();
    }

    public void setOnCloseListener(OnCloseListener onCloseListener) {
        this.onCloseListener = onCloseListener;
    }

    private void init() {
        theme = App.getThemeManager().getTheme(R.style.Mysms_Dialog);
        if (theme != null) {
            Resources.Theme _theme = ((ContextThemeWrapper) getContext()).getTheme();
            // For an update, the dialog style is applied over the current theme. Otherwise the
            // theme is reset to the managed one, and the platform dialog and app base styles are
            // layered in without forcing, so values already set win.
            if (theme.isUpdate()) {
                // update the theme instance itself
                _theme.applyStyle(R.style.Mysms_Dialog, true);
            } else {
                // the theme is updated for the first time - clear it
                _theme.setTo(theme.getTheme());
                _theme.applyStyle(android.R.style.Theme_Dialog, false);
                _theme.applyStyle(R.style.Mysms, false);
            }
        }

        if (!IcsUtil.useActionBar()) {
            override = true;
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        if (override) {
            // The no-title feature must be requested before content is added, which is why it
            // happens here.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        super.setContentView(layoutResID);

        // hide the title bar of the layout
        if (!override) {
            View v = findViewById(R.id.titleBar);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public void setContentView(View view) {
        // only allow layout files for now
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // only allow layout files for now
    }

    @Override
    public void setTitle(CharSequence title) {
        // A layout without a title view silently ignores the title.
        if (override) {
            TextView titleView = (TextView) findViewById(R.id.title);
            if (titleView != null) {
                titleView.setText(title);
            }
        } else {
            super.setTitle(title);
        }

    }

    @Override
    public void setTitle(int titleId) {
        if (override) {
            TextView titleView = (TextView) findViewById(R.id.title);
            if (titleView != null) {
                titleView.setText(titleId);
            }
        } else {
            super.setTitle(titleId);
        }
    }

    @Override
    public void show() {
        // The window is styled only on the first show; later shows after a hide skip this step.
        if (theme != null && !themeApplied) {
            theme.applyStyle(getWindow());
            themeApplied = true;
        }
        super.show();
    }

    @Override
    protected void onStop() {
        // onStop runs when the dialog is dismissed or cancelled, not when it is hidden, so the
        // close listener fires only on a real close.
        super.onStop();

        if (onCloseListener != null) {
            onCloseListener.onClose();
        }
    }

    public interface OnCloseListener {

        public void onClose();
    }

    /**
     * Holds whatever Bundle a caller attaches; this class never reads it.
     */
    private Bundle bundle = null;

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    public Bundle getBundle() {
        return bundle;
    }
}
