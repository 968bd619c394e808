/*
 * Asks the user to confirm leaving a group chat, with a checkbox to also delete its conversation.
 * No worker thread is used here: Yes shows a progress dialog and executes a leave task, and all
 * follow-up runs in onPostExecute. On error code 0 it shows a toast, deletes the conversation if
 * the box was ticked, and finishes the hosting Activity. Any other code shows an alert instead. In
 * both cases the group is then deleted locally, its address dropped from the contact cache, and
 * the progress dismissed.
 */
package com.zenmevia.android.lib.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.contact.ContactManager;
import com.zenmevia.android.lib.messaging.Conversation;
import com.zenmevia.android.lib.messaging.MessageManager;
import com.zenmevia.android.lib.theme.MysmsTheme;
import com.zenmevia.android.lib.theme.ThemedAlertDialog;
import com.zenmevia.android.lib.util.AlertUtil;
import com.zenmevia.android.lib.util.GroupsUtil;
import com.zenmevia.android.lib.util.ics.IcsUtil;
import com.zenmevia.api.domain.group.GroupLeaveResponse;

public class LeaveGroupDialog extends ThemedAlertDialog {

	private CheckBox checkBox;
	private LayoutInflater inflater;
	private View view;
	
	private TextView message;
	private TextView title;
	private ImageView icon;
	private View titleDivider;

	/**
	 * The context must be an Activity, because the success path casts it to Activity to finish the
	 * screen.
	 */
	public LeaveGroupDialog(final Context context, final int groupId, final Conversation conversation) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if(!IcsUtil.useActionBar()) {
			setTitle(context.getString(R.string.menu_leave_group));
			setMessage(context.getString(R.string.dialog_group_leave_text));
			view = inflater.inflate(R.layout.alert_dialog_checkbox_old, null);
			checkBox = (CheckBox) view.findViewById(R.id.check);
			
			setView(view);
		}
		
		else {
			// This local shadows the view field, so in this branch the field stays null and only
			// the local is passed to setView.
			View view = inflater.inflate(R.layout.alert_dialog_checkbox, null);
			checkBox = (CheckBox) view.findViewById(R.id.check);
			message = (TextView) view.findViewById(R.id.message);
			title = (TextView) view.findViewById(R.id.alertTitle);
			icon = (ImageView) view.findViewById(R.id.icon);
			icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_dialog_info));
			titleDivider = view.findViewById(R.id.titleDivider);

			title.setText(context.getString(R.string.menu_leave_group));
			message.setText(context.getString(R.string.dialog_group_leave_text));
			setView(view);
		}

		setButton(BUTTON_POSITIVE, context.getText(R.string.button_yes_text), new OnClickListener() {
			public void onClick(final DialogInterface dialog, int which) {
				// The checkbox is read once on the UI thread. The same value goes to the leave
				// task and decides later whether the conversation is deleted.
				final boolean delete = checkBox.isChecked();
				// The four-argument show gives an indeterminate spinner that the user cannot
				// cancel.
				final ProgressDialog progressDialog = ProgressDialog.show(context, null, context.getString(R.string.progress_leaving_group), true);

				new GroupsUtil.LeaveGroupTask(groupId, delete) {
					@Override
					protected void onPostExecute(GroupLeaveResponse response) {

						if(response.getErrorCode() == 0) {
							Toast.makeText(context, context.getResources().getString(R.string.info_group_left), Toast.LENGTH_LONG).show();
							if(delete) {
								MessageManager.deleteConversation(context, conversation.getThreadId(), true);
							}

							((Activity) context).finish();
						} else {
							AlertUtil.showDialog(context, response.getErrorCode(), R.string.alert_leaving_failed_title);
						}

						// This runs after both branches, so the group is removed locally and from
						// the cache even when leaving failed.
						GroupsUtil.deleteGroup(context, groupId);

						ContactManager cm = App.getContactManager();
						cm.deleteNumberFromCache(cm.getAddressFromGroupId(groupId));

						// The progress is dismissed last, after any finish or alert started above.
						progressDialog.dismiss();
					}
				}.execute();
			}
		});
		setButton(BUTTON_NEGATIVE, context.getText(R.string.button_cancel_text), (OnClickListener) null);
	}

	public interface CompleteListener {
		public void onComplete();
	}

	@Override
	public void applyTheme(MysmsTheme theme) {
		// The checkbox is styled in both layouts. Message, title and divider are set only in the
		// action-bar layout, so they are styled only there.
		if(theme != null) {
			theme.applyStyle(checkBox, R.attr.infoTextStyle, R.styleable.checkBox);

			if(IcsUtil.useActionBar()) {
				theme.applyStyle(message, R.attr.infoTextStyle, R.styleable.checkBox);
				theme.applyStyle(title, R.attr.alertDialogTitleStyle, R.styleable.alertDialogTitle);

				theme.applyStyle(titleDivider, R.attr.alertDialogDividerStyle, R.styleable.contentDivider);
			}	
		}
	}
}
