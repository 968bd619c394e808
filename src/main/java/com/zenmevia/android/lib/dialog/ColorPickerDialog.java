/*
 * Shows an alert dialog holding a colour wheel and a saturation/value bar, starts the wheel at the
 * caller's colour, and hands the last picked colour to the caller's listener only when OK is
 * pressed; Cancel just closes. The layout branch depends on IcsUtil.useActionBar(). The old layout
 * uses the dialog's own title. The newer layout carries its own title, icon and divider views,
 * which applyTheme styles. An inner listener keeps mColor current while the user drags, so the OK
 * handler reads the latest value.
 */
package com.zenmevia.android.lib.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SVBar;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.theme.MysmsTheme;
import com.zenmevia.android.lib.theme.ThemedAlertDialog;
import com.zenmevia.android.lib.util.ics.IcsUtil;

public class ColorPickerDialog extends ThemedAlertDialog {
	
	private ColorPicker colorPicker;
	private SVBar svBar;
	private ColorPicker.OnColorChangedListener mListener;
	private int mColor;
	private View view;
	private LayoutInflater inflater;
	
	private TextView title;
	private ImageView icon;
	private View titleDivider;

	/**
	 * The listener must not be null, since the OK handler calls it directly. Both layouts must
	 * contain the svbar and color_picker views, because they are looked up after either branch
	 * runs.
	 */
	public ColorPickerDialog(Context context, ColorPicker.OnColorChangedListener listener, int initialColor) {
		super(context);
		mListener = listener;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		if(!IcsUtil.useActionBar()) {
			setTitle(context.getString(R.string.dialog_color_picker_title));
			view = inflater.inflate(R.layout.color_picker_dialog_old, null);
			setView(view);
		} 
		else {
			view = inflater.inflate(R.layout.color_picker_dialog, null);
			title = (TextView) view.findViewById(R.id.alertTitle);
			icon = (ImageView) view.findViewById(R.id.icon);
			icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_dialog_info));
			titleDivider = view.findViewById(R.id.titleDivider);
			title.setText(context.getString(R.string.dialog_color_picker_title));
			setView(view);
		}
		
		mColor = initialColor;
		
		ColorPicker.OnColorChangedListener colorListener = new ColorPicker.OnColorChangedListener() {
			public void onColorChanged(int color) {
				// Each change the picker reports is copied into its old-centre colour and into
				// mColor. For example, dragging to red and then to blue leaves mColor blue, and OK
				// reports blue.
				colorPicker.setOldCenterColor(color);
				mColor = color;
			}
		};
		
		svBar = (SVBar) view.findViewById(R.id.svbar);
        colorPicker = (ColorPicker) view.findViewById(R.id.color_picker);
		colorPicker.setOnColorChangedListener(colorListener);
		colorPicker.setColor(mColor);
		colorPicker.addSVBar(svBar);
		
		setButton(BUTTON_POSITIVE, context.getText(R.string.button_ok_text),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mListener.onColorChanged(mColor);
					}
				});
		setButton(BUTTON_NEGATIVE, context.getText(R.string.button_cancel_text),
				(OnClickListener) null);
	}
	
	@Override
	public void applyTheme(MysmsTheme theme) {
		// Title and divider are only found in the action-bar layout; in the old layout these
		// fields stay null, so the check keeps null views from being styled.
		if(IcsUtil.useActionBar() && theme != null) {
			theme.applyStyle(title, R.attr.alertDialogTitleStyle, R.styleable.alertDialogTitle);

			theme.applyStyle(titleDivider, R.attr.alertDialogDividerStyle, R.styleable.contentDivider);
		}
	}
}
