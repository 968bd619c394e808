/*
 * Builds alert dialogs on a custom inflated layout instead of the default alert layout. The
 * constructor installs that layout as the dialog view, and the overridden title, message, icon,
 * adapter and view setters write into its children rather than into the base builder. show() first
 * lets the base builder create the dialog, then wires the stored list listener, recolors the
 * buttons and replaces the window background. The dark style and dark background are used only
 * when dark is requested and the parent theme preference is "1".
 */
package com.zenmevia.android.lib.theme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.util.ImageUtil;
import com.zenmevia.android.theme.ThemePreferences;
import com.zenmevia.android.theme.util.ThemeUtil;

public class ThemeableAlertBuilder extends Builder {
    /**
     * The context as passed in, not the theme wrapper given to super; resources and the inflater
     * come from this context.
     */
    private final Context context;
    private final TextView textViewTitle;
    private final View titleView;
    private final TextView messageView;
    private DialogInterface.OnClickListener listViewClickListener;
    private final boolean dark;

    public ThemeableAlertBuilder(Context context, boolean dark) {
        // The theme is resolved in a static method because no instance member can be used before
        // super() returns.
        super(new ContextThemeWrapper(context, getThemeResId(context, dark)));
        this.context = context;
        this.dark = dark;

        LayoutInflater inflater = context instanceof Activity ? ((Activity) context).getLayoutInflater()
                : LayoutInflater.from(context);
        titleView = inflater.inflate(R.layout.alert_dialog_custom, null);
        textViewTitle = ((TextView) titleView.findViewById(R.id.alertTitle));
        messageView = ((TextView) titleView.findViewById(R.id.message));

        textViewTitle.setTextColor(context.getResources()
                .getColor(R.color.alert_dialog_title_color));
        titleView.findViewById(R.id.titleDivider)
                .setBackgroundColor(context.getResources()
                        .getColor(R.color.alert_dialog_title_color));

        messageView.setTextColor(context.getResources()
                .getColor(R.color.primary_text_color));

        // The call goes to super.setView because this class's setView appends into the layout's
        // content group; calling it here would try to add titleView into its own child.
        super.setView(titleView);
    }

    public static int getThemeResId(Context context, boolean dark) {
        // Both conditions must hold: with dark true and any parent theme other than "1", the light
        // style is returned.
        if (dark && "1".equals(ThemePreferences.getParentTheme(context))) {
            return R.style.MysmsDark_Dialog_Alert;
        } else {
            return R.style.Mysms_Dialog_Alert;
        }
    }

    @Override
    public Builder setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {
        ListView list = titleView.findViewById(R.id.list);
        if (list != null) {
            list.setAdapter(adapter);
            listViewClickListener = listener;
        }
        return this;
    }

    @Override
    public Builder setIcon(int resId) {
        return setIcon(context.getResources()
                .getDrawable(resId));
    }

    @Override
    public Builder setIcon(Drawable icon) {
        ImageView iconView = titleView.findViewById(R.id.icon);
        // The icon is tinted to the title color, so icons of any color match the title and
        // divider.
        iconView.setImageDrawable(ThemeUtil.getTintDrawable(context, icon, R.color.alert_dialog_title_color, true));
        iconView.setVisibility(View.VISIBLE);
        return this;
    }

    @Override
    public Builder setMessage(CharSequence message) {
        // A null message leaves the message view's text and visibility unchanged.
        if (message != null) {
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
        }
        return this;
    }

    @Override
    public Builder setTitle(int titleId) {
        return setTitle(context.getResources()
                .getString(titleId));
    }

    @Override
    public Builder setTitle(CharSequence title) {
        textViewTitle.setText(title);
        return this;
    }

    @Override
    public Builder setMessage(int messageId) {
        return setMessage(context.getResources()
                .getString(messageId));
    }

    @Override
    public Builder setView(View view) {
        // Views are appended after the existing children, so several calls stack the views in call
        // order instead of replacing earlier ones.
        ViewGroup content = titleView.findViewById(R.id.content);

        if (view instanceof CheckBox || view instanceof EditText) {
            // CheckBox and EditText views get a 16dp margin on every side; any other view is added
            // with the content group's default layout params.
            final int padding = ImageUtil.convertDpToPx(16);
            ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout.LayoutParams.class.cast(params).setMargins(padding, padding, padding, padding);
            content.addView(view, content.getChildCount(), params);
        } else {
            content.addView(view, content.getChildCount());
        }

        return this;
    }

    @Override
    public AlertDialog show() {
        // The item click listener is set after super.show() because it must pass the created
        // dialog to the stored listener, with the row position as the which argument.
        AlertDialog dialog = super.show();

        if (listViewClickListener != null) {
            ((ListView) titleView.findViewById(R.id.list)).setOnItemClickListener((parent, view, position, id) -> listViewClickListener.onClick(dialog, position));
        }

        // Set cancel button color
        TextView cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (cancelButton != null) {
            cancelButton.setTextColor(getContext().getResources()
                    .getColor(R.color.alert_dialog_title_color));
        }

        // Set positive button color
        TextView positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (positiveButton != null) {
            positiveButton.setTextColor(getContext().getResources()
                    .getColor(R.color.alert_dialog_title_color));
        }

        TextView neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        if (neutralButton != null) {
            neutralButton.setTextColor(getContext().getResources()
                    .getColor(R.color.alert_dialog_title_color));
        }

        // Make the window background transparent and give the content the themed dialog background
        View content = dialog.getWindow()
                .findViewById(android.R.id.content);
        // The same dark condition as getThemeResId picks the background drawable, so the
        // background always matches the dialog style.
        if (content != null) {
            dialog.getWindow()
                    .getDecorView()
                    .setBackgroundColor(getContext().getResources()
                            .getColor(android.R.color.transparent));
            content.setBackgroundDrawable(getContext().getResources()
                    .getDrawable(dark && "1".equals(ThemePreferences.getParentTheme(context)) ? R.drawable.dialog_full_holo_dark : R.drawable.dialog_full_holo_light));
        }

        return dialog;
    }
}
