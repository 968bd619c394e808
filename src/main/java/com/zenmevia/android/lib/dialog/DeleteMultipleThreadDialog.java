/*
 * Asks the user to confirm deleting several conversations at once, with a checkbox to also leave
 * any group chats among them. Yes shows a blocking progress dialog, then a worker thread runs. If
 * the box is ticked, the thread starts one task that leaves all collected groups. It then deletes
 * every conversation's thread, calls the caller's listener and dismisses the progress. Local group
 * data and cached addresses are removed only when the leave task reports error code 0.
 * Conversation deletion does not wait for that result.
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

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.contact.ContactManager;
import com.zenmevia.android.lib.messaging.Conversation;
import com.zenmevia.android.lib.messaging.MessageManager;
import com.zenmevia.android.lib.theme.MysmsTheme;
import com.zenmevia.android.lib.theme.ThemedAlertDialog;
import com.zenmevia.android.lib.util.AlertUtil;
import com.zenmevia.android.lib.util.ArrayUtil;
import com.zenmevia.android.lib.util.GroupsUtil;
import com.zenmevia.android.lib.util.ics.IcsUtil;
import com.zenmevia.api.domain.group.GroupLeaveResponse;

import java.util.ArrayList;
import java.util.List;

public class DeleteMultipleThreadDialog extends ThemedAlertDialog {

	private CheckBox checkBox;
	private LayoutInflater inflater;
	private View view;
	
	private TextView message;
	private TextView title;
	private ImageView icon;
	private View titleDivider;

	public DeleteMultipleThreadDialog(final Context context, final List<Conversation> deleteConversations, final CompleteListener listener) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if(!IcsUtil.useActionBar()) {
			setTitle(context.getString(R.string.dialog_delete_title));
			setMessage(context.getString(R.string.dialog_delete_multiple_threads_text));
			view = inflater.inflate(R.layout.alert_dialog_checkbox_old, null);
			
			checkBox = (CheckBox) view.findViewById(R.id.check);
			checkBox.setText(R.string.dialog_group_leave_multiple_checkbox_text);
			
			setView(view);
		}
		
		else {
			view = inflater.inflate(R.layout.alert_dialog_checkbox, null);
			
			checkBox = (CheckBox) view.findViewById(R.id.check);
			checkBox.setText(R.string.dialog_group_leave_multiple_checkbox_text);
			
			message = (TextView) view.findViewById(R.id.message);
			title = (TextView) view.findViewById(R.id.alertTitle);
			icon = (ImageView) view.findViewById(R.id.icon);
			icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_dialog_info));
			titleDivider = view.findViewById(R.id.titleDivider);
			

			title.setText(context.getString(R.string.dialog_delete_title));
			message.setText(context.getString(R.string.dialog_delete_multiple_threads_text));
			setView(view);
		}

		setButton(BUTTON_POSITIVE, context.getText(R.string.button_yes_text), new OnClickListener() {
			public void onClick(final DialogInterface dialog, int which) {
				// The trailing true, false arguments make the progress indeterminate and not
				// cancelable, so the user cannot close it while deletion runs.
				final ProgressDialog progress = ProgressDialog.show(context, null, context.getString(R.string.progress_multiple_threads_deleting_text), true, false);
				
				new Thread() {
					public void run() {
						
						if(checkBox.isChecked()) {
							final ContactManager cm = App.getContactManager();
							final ArrayList<Integer> groupIdList = new ArrayList<Integer>();
							
							// collect the group ids of all group chats to leave
							for(Conversation conv : deleteConversations) {
								 // A conversation counts as a group chat when its first recipient
								 // is one, and that recipient's number is mapped to a group id.
								 // For example, with three conversations of which two are group
								 // chats, groupIdList holds two ids and both go into one leave
								 // request.
								 if(conv.getRecipients().get(0).isGroupChat()) {
								  groupIdList.add(App.getContactManager().getGroupId(conv.getRecipients().get(0).getNumber()));
								 }
								}
							new GroupsUtil.LeaveMultipleGroupsTask(ArrayUtil.convertIntegerArrayListToArray(groupIdList), true) {
							 @Override
							 protected void onPostExecute(GroupLeaveResponse response) {
							  // Error code 0 is treated as success: each collected group is then
							  // deleted locally and its address dropped from the contact cache.
							  // Any other code is shown to the user in an alert instead.
							  if(response.getErrorCode() == 0) {
							   for(int groupId : groupIdList) {
							    GroupsUtil.deleteGroup(context, groupId);
							    cm.deleteNumberFromCache(cm.getAddressFromGroupId(groupId));
							   }
							  } else {
							   AlertUtil.showDialog(context, response.getErrorCode(), R.string.alert_leaving_failed_title);
							  }
							 }
							}.execute();
						}
						
						// Runs whether or not the box was ticked, and right after the leave task
						// is started rather than after it finishes.
						for(Conversation conv : deleteConversations) {
							MessageManager.deleteConversation(context, conv.getThreadId(), true);
						}

						// onComplete is called on this worker thread, before the progress is
						// dismissed. A listener that touches views must hand the work back to the
						// UI thread.
						listener.onComplete();
						progress.dismiss();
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
		// The checkbox exists in both layouts. The message, title and divider are found only in
		// the action-bar layout, so they are styled only there.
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
