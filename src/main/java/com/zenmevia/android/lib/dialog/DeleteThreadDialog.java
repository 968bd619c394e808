/*
 * Asks the user to confirm deleting one conversation, with a checkbox to also leave the group chat
 * whose id the caller supplies. Yes shows a blocking progress dialog and reads the checkbox on the
 * UI thread. A worker thread then starts a leave task if the box was ticked, deletes the
 * conversation's thread, dismisses the progress and calls the listener. Only when the leave task
 * returns error code 0 are the group removed locally, its address dropped from the cache and a
 * toast shown; otherwise an alert shows the error code.
 */
package com.zenmevia.android.lib.dialog;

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

public class DeleteThreadDialog extends ThemedAlertDialog {

	private CheckBox checkBox;
	private View view;
	
	private TextView message;
	private TextView title;
	private ImageView icon;
	private View titleDivider;

	public DeleteThreadDialog(final Context context, final int groupId, final Conversation conversation, final CompleteListener listener) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		if(!IcsUtil.useActionBar()) {
			setTitle(context.getString(R.string.dialog_delete_title));
			setMessage(context.getString(R.string.dialog_delete_thread_text));
			view = inflater.inflate(R.layout.alert_dialog_checkbox_old, null);
			checkBox = (CheckBox) view.findViewById(R.id.check);
			checkBox.setText(R.string.dialog_group_leave_checkbox_text);
			setView(view);
		 }
			
			else {
				// The title bar is dropped only in the action-bar branch, because that layout
				// brings its own title view, icon and divider.
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				view = inflater.inflate(R.layout.alert_dialog_checkbox, null);
				message = (TextView) view.findViewById(R.id.message);
				title = (TextView) view.findViewById(R.id.alertTitle);
				icon = (ImageView) view.findViewById(R.id.icon);
				icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_dialog_info));
				
				checkBox = (CheckBox) view.findViewById(R.id.check);
				checkBox.setText(R.string.dialog_group_leave_checkbox_text);
				
				titleDivider = view.findViewById(R.id.titleDivider);
				title.setText(context.getString(R.string.dialog_delete_title));
				message.setText(context.getString(R.string.dialog_delete_thread_text));
				setView(view);
			}
		
			setButton(BUTTON_POSITIVE, context.getText(R.string.button_yes_text), new OnClickListener() {
			public void onClick(final DialogInterface dialog, int which) {
				final ProgressDialog progress = ProgressDialog.show(context, null, context.getString(R.string.progress_thread_deleting_text), true, false);
				// The checkbox state is captured here, on the UI thread, into a final local that
				// the worker thread can read.
				final boolean leave = checkBox.isChecked();

				new Thread() {
					public void run() {
						if(leave) {
							// The second argument is always true here, since this code runs only
							// inside the leave branch.
							new GroupsUtil.LeaveGroupTask(groupId, leave) {
								@Override
								protected void onPostExecute(GroupLeaveResponse response) {

									if(response.getErrorCode() == 0) {
										GroupsUtil.deleteGroup(context, groupId);

										ContactManager cm = App.getContactManager();
										cm.deleteNumberFromCache(cm.getAddressFromGroupId(groupId));
										
										Toast.makeText(context, context.getResources().getString(R.string.info_group_left), Toast.LENGTH_LONG).show();
									} else {
										AlertUtil.showDialog(context, response.getErrorCode(), R.string.alert_leaving_failed_title);
									}
								}
							}.execute();
						}

						// The conversation is deleted without waiting for the leave result, so it
						// goes away even if leaving later fails.
						MessageManager.deleteConversation(context, conversation.getThreadId(), true);

						// The progress is dismissed before onComplete, and both run on the worker
						// thread. A listener that updates views must post to the UI thread.
						progress.dismiss();
						listener.onComplete();
					}
				}.start();
			}
		});
		setButton(BUTTON_NEGATIVE, context.getText(R.string.button_cancel_text), (OnClickListener) null);
	}

	public interface CompleteListener {
		public void onComplete();
	}

	@Override
	public void applyTheme(MysmsTheme theme) {
		// The checkbox is styled in both layouts. Message, title and divider exist only in the
		// action-bar layout.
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
