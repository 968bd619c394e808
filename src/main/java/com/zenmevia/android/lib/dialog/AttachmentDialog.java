/*
 * Builds a plain dialog whose constructor sets the attach drawable as a left-side window icon; its
 * click handler does nothing.
 */
package com.zenmevia.android.lib.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.zenmevia.android.lib.R;

public class AttachmentDialog extends Dialog implements View.OnClickListener {

	public AttachmentDialog(Context context) {
		super(context);

		initDialog();
	}

	@Override
	public void onClick(View v) {
	}

	protected void initDialog() {
		// The window feature is requested before any content exists, which is why this runs from
		// the constructor, ahead of later layout calls.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
				R.drawable.ic_dialog_attach);
	}
}
