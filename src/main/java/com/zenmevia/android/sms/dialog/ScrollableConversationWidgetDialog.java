/*
 * Asks whether a home-screen conversation widget should use scrollable content. The constructor
 * first stores the widget as not scrollable. Only the yes button switches it to scrollable and
 * starts an UpdateTask that rebuilds the widget. Either button then closes the dialog.
 */
package com.zenmevia.android.sms.dialog;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.account.ConversationWidgetPreferences;
import com.zenmevia.android.sms.widget.ConversationWidget;
import com.zenmevia.android.sms.widget.UpdateTask;

public class ScrollableConversationWidgetDialog extends BaseDialog
		implements View.OnClickListener {

	private Button yes;
	
	private Button no;
	
	private ConversationWidgetPreferences prefs = null;

	private int appWidgetId;

	public ScrollableConversationWidgetDialog(Context context, int appWidgetId) {
		super(context);
		
		this.appWidgetId = appWidgetId;
		
		setContentView(R.layout.scrollable_conversation_widget_dialog);
		
		setTitle(R.string.conversation_widget_scroll_available_title);

		// Preferences are per widget, so the id passed in picks which widget's setting is written.
		prefs = new ConversationWidgetPreferences(context, appWidgetId);
		// Writing false up front means closing the dialog any way other than yes leaves the widget
		// non-scrollable.
		prefs.setScrollable(false);

		yes = (Button) findViewById(R.id.yes);
		yes.setOnClickListener(this);
		no = (Button) findViewById(R.id.no);
		no.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.equals(yes)) {
			prefs.setScrollable(true);
			
			// update widget with scrollable content
			Intent updateIntent = new Intent();
	        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	        // The action is passed by enum name, so the task gets the string createScroll.
	        updateIntent.putExtra(UpdateTask.INTENT_EXTRA_ACTION, UpdateTask.actions.createScroll.name());
			new UpdateTask(getContext(), updateIntent, ConversationWidget.getConfig()).execute();
		}
		
		// Runs for both buttons, after any update task has been started.
		cancel();
	}
}
