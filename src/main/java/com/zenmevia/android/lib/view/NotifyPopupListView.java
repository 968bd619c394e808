/*
 * Shows messages grouped under day headers in a list that stacks from the bottom. The inner
 * adapter keeps allMessages, the bare messages, and data, the rows shown, where Long entries are
 * day headers and the other entries are messages. reload posts a full list to the UI thread.
 * addNewMessage goes through a Handler to append one message. A text filter rebuilds data from
 * allMessages through MessageFilter and setMessages. A stored theme styles the current children
 * and any rows inflated later.
 */
package com.zenmevia.android.lib.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.NotifyPopupFragment;
import com.zenmevia.android.lib.messaging.MessageManager;
import com.zenmevia.android.lib.messaging.SmsMmsMessage;
import com.zenmevia.android.lib.theme.MysmsTheme;
import com.zenmevia.android.lib.theme.Themeable;
import com.zenmevia.android.lib.util.DateUtil;
import com.zenmevia.android.lib.util.ics.IcsUtil;

import java.util.ArrayList;

public class NotifyPopupListView extends ListView implements AdapterView.OnItemClickListener, Themeable
{
	private MessageListAdapter adapter;
	private Thread workerThread;
	private boolean avatarsEnabled;
	private NotifyPopupFragment.AttachmentUpdateReceiver attachmentUpdateReceiver = null;
	private MessageListHandler handler;
	private MysmsTheme theme;
	private IcsUtil.ContextualActionListener listener = null;

	public NotifyPopupListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Rows stack from the bottom and the list always scrolls to the end when data changes, so
		// the newest row stays in view.
		setStackFromBottom(true);
		setTranscriptMode(TRANSCRIPT_MODE_ALWAYS_SCROLL);
	}

    @Override
    public void onFinishInflate()
    {
        super.onFinishInflate();

        adapter = new MessageListAdapter();

        setAdapter(adapter);

        // Created here, so the no-argument Handler binds to the looper of the thread that runs
        // onFinishInflate.
        handler = new MessageListHandler(adapter);

        setOnItemClickListener(this);
        setDivider(null);
    }

	public void setAttachmentUpdateReceiver(NotifyPopupFragment.AttachmentUpdateReceiver attachmentUpdateReceiver)
	{
		this.attachmentUpdateReceiver = attachmentUpdateReceiver;
	}

	public void setAvatarsEnabled(boolean avatarsEnabled)
	{
		this.avatarsEnabled = avatarsEnabled;
	}

	public void reload(final ArrayList<SmsMmsMessage> unreadMessages)
	{
		// A call made while an earlier worker is still alive is dropped, not queued.
		if (workerThread == null || !workerThread.isAlive())
		{
			if (getContext() instanceof Activity)
			{
				((Activity) getContext()).setProgressBarIndeterminateVisibility(true);
			}

			workerThread = new Thread(new Runnable() {
				public void run()
				{
					handler.post(new Runnable() {
						public void run()
						{
							adapter.setMessages(unreadMessages);

							if (getContext() instanceof Activity)
							{
								((Activity) getContext())
										.setProgressBarIndeterminateVisibility(false);
							}
						}
					});
				}
			});
			workerThread.start();
		}
	}

	public void addNewMessage(SmsMmsMessage message)
	{
		// Routed through the handler, so the adapter is changed on the handler's thread whichever
		// thread calls this.
		handler.addNewMessageItem(message);
	}

	public void deletesMessage(int position)
	{
		adapter.deleteMessage(position);
	}

	public SmsMmsMessage getMessage(int position)
	{
		SmsMmsMessage message = null;
		if (adapter.getItemViewType(position) == MessageListAdapter.VIEW_TYPE_MESSAGE)
		{
			message = (SmsMmsMessage) adapter.getItem(position);
		}
		return message;
	}

	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
	{
		// Header rows are disabled in the adapter; a message row passes the click on to its own
		// view.
		if (adapter.getItemViewType(position) == MessageListAdapter.VIEW_TYPE_MESSAGE)
		{
			MessageListItemView mliv = (MessageListItemView) view;
			mliv.onClick(view);
		}
	}

    public void applyTheme(MysmsTheme theme)
    {
        if (theme != null)
        {
        	this.theme = theme;
            // Each current child is cast to Themeable; rows inflated later get the stored theme in
            // getView.
            for (int i = 0; i < getChildCount(); i++)
            {
                ((Themeable) getChildAt(i)).applyTheme(theme);            	
            }
            
            Drawable selector = theme.getDrawable(R.attr.listSelectorDrawable);
            if (selector != null)
            {
                setSelector(selector);
            }
        }
    }

	private static class MessageListHandler extends Handler
	{
		private static final int ADD_NEW_MESSAGE_ITEM = 2;

		private MessageListAdapter adapter;

		public MessageListHandler(MessageListAdapter adapter)
		{
			this.adapter = adapter;
		}

		@Override
		public void handleMessage(Message message)
		{
			switch (message.what)
			{
			case ADD_NEW_MESSAGE_ITEM:
				adapter.addNewMessage((SmsMmsMessage) message.obj);
				break;
			}
		}

		public void addNewMessageItem(SmsMmsMessage message)
		{
			sendMessage(obtainMessage(ADD_NEW_MESSAGE_ITEM, message));
		}
	}

	private class MessageListAdapter extends BaseAdapter implements Filterable
	{
		private static final int VIEW_TYPE_DATE = 0;
		private static final int VIEW_TYPE_MESSAGE = 1;

		private MessageFilter filter;
		/**
		 * The full message list that filtering starts from; new messages are added at its front.
		 */
		private ArrayList<SmsMmsMessage> allMessages;
		/**
		 * The rows as shown, top to bottom: Long day headers, each followed by that day's
		 * messages.
		 */
		private ArrayList<Object> data;

		public MessageListAdapter()
		{
			filter = new MessageFilter();
			allMessages = new ArrayList<SmsMmsMessage>();
			data = new ArrayList<Object>();
		}

		public void setMessages(ArrayList<SmsMmsMessage> messages)
		{
			setMessages(messages, false);
		}

		public void deleteMessage(int position)
		{
			if (position < adapter.getCount())
			{
				SmsMmsMessage message = (SmsMmsMessage) data.remove(position);
				allMessages.remove(message);

				if (!performFilter(false))
				{
					// If the removed message leaves a header with nothing under it, the header is
					// removed too; e.g. removing position 1 from [dA, m1, dB, m2] gives [dA, dB,
					// m2], then dA goes, leaving [dB, m2].
					if (MessageListAdapter.this.getItemViewType(position - 1) == MessageListAdapter.VIEW_TYPE_DATE
							&& (data.size() == position || MessageListAdapter.this.getItemViewType(position) == MessageListAdapter.VIEW_TYPE_DATE))
					{
						data.remove(position - 1);
					}
					notifyDataSetChanged();
				}
			}
		}

		public void setMessages(ArrayList<SmsMmsMessage> messages, boolean filtered)
		{
			// An unfiltered call keeps the caller's list as allMessages, so later adds and deletes
			// change that list; if a text filter is on, the filter rebuilds data instead.
			if (!filtered)
			{
				allMessages = messages;
				if (performFilter(false))
				{
					return;
				}
			}

			data.clear();

			for (SmsMmsMessage message : messages)
			{
				int count = getCount();
				// Each message goes in at index 1, with a header at index 0 when its day differs
				// from the message at index 1, so the input comes out reversed; e.g. m1(day A),
				// m2(A), m3(B) gives [dB, m3, dA, m2, m1].
				if (count == 0
						|| !DateUtil.isSameDay(((SmsMmsMessage) getItem(1)).getDate(), message.getDate()))
				{
					data.add(0, message.getDate());
				}
				data.add(1, message);
			}

			notifyDataSetChanged();
			
			if(listener != null)
			{
				listener.updateMenu();
			}
		}

		public void addNewMessage(SmsMmsMessage message)
		{
			int count = getCount();

			allMessages.add(0, message);

			// A new message clears any text filter. Otherwise it is appended at the bottom, after
			// a new header when the list is empty or the last row is from another day.
			if (!performFilter(true))
			{
				if (count == 0
						|| !DateUtil.isSameDay(
								((SmsMmsMessage) getItem(count - 1)).getDate(), message.getDate()))
				{
					data.add(message.getDate());
				}
				data.add(message);

				notifyDataSetChanged();

				setSelection(count - 1);
			}
		}

		public int getCount()
		{
			return data.size();
		}

		public Object getItem(int position)
		{
			return data.get(position);
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			switch (getItemViewType(position))
			{
			case VIEW_TYPE_DATE:
				MessageListGroupDateView viewDate;
				if (convertView == null)
				{
					convertView = LayoutInflater.from(getContext()).inflate(
							R.layout.message_list_group_date_view, parent, false);
					// The theme is applied only when a row is inflated; recycled rows keep the
					// theme they got then.
					if (theme != null)
					{
						((MessageListGroupDateView) convertView).applyTheme(theme);
					}
				}
				viewDate = (MessageListGroupDateView) convertView;
				viewDate.setDate((Long) getItem(position));
				break;
			case VIEW_TYPE_MESSAGE:
				MessageListItemView viewMessage;
				SmsMmsMessage message = (SmsMmsMessage) getItem(position);

				if (message.isTypeMms() && !message.isMmsDetailsLoaded())
				{
					MessageManager.loadMmsDetails(getContext(), message);
				}

				if (convertView == null)
				{
					convertView = LayoutInflater.from(getContext()).inflate(
							R.layout.message_list_item_view, parent, false);
					if (theme != null)
					{
						((MessageListItemView) convertView).applyTheme(theme);
					}
				}

				viewMessage = (MessageListItemView) convertView;

				viewMessage.setAvatarEnabled(avatarsEnabled);
				viewMessage.setMessage(message);
				// Every bind registers the row with the receiver, recycled rows included.
				if (attachmentUpdateReceiver != null)
				{
					attachmentUpdateReceiver.addView(viewMessage);
				}
				break;
			}

			return convertView;
		}

		public int getItemViewType(int position)
		{
			// Rows are typed by their object: a message gives a message row, anything else (the
			// Long dates) a header row.
			return getItem(position) instanceof SmsMmsMessage ? VIEW_TYPE_MESSAGE : VIEW_TYPE_DATE;
		}

		public int getViewTypeCount()
		{
			return 2;
		}

		public boolean isEnabled(int position)
		{
			return getItemViewType(position) == VIEW_TYPE_MESSAGE;
		}

		public Filter getFilter()
		{
			return filter;
		}

		private boolean performFilter(boolean clear)
		{
			boolean filtered = false;

			// Returns true when the ListView's text filter is on, and the caller then leaves data
			// alone; with clear the filter text is cleared, otherwise the current text is set
			// again to rerun it on the new allMessages.
			if (isTextFilterEnabled())
			{
				if (clear)
				{
					clearTextFilter();
				}
				else
				{
					setFilterText(getTextFilter().toString());
				}

				filtered = true;
			}

			return filtered;
		}

		private class MessageFilter extends Filter
		{
			@Override
			protected FilterResults performFiltering(CharSequence constraint)
			{
				String filter = null;
				// An empty or null constraint turns text filtering off and lets every message
				// through.
				if (constraint != null && constraint.length() > 0)
				{
					filter = constraint.toString().toLowerCase().trim();
				}
				else
				{
					setTextFilterEnabled(false);
				}

				String dateFormat = getContext().getString(R.string.message_list_group_date_format);

				FilterResults results = new FilterResults();
				ArrayList<SmsMmsMessage> messages = new ArrayList<SmsMmsMessage>();

				// Filter calls this on its own worker thread; the loop holds the monitor of
				// allMessages while it reads the list.
				synchronized (allMessages)
				{
					for (SmsMmsMessage message : allMessages)
					{
						if (filter == null)
						{
							messages.add(message);
						}
						else if (message.getBody() != null
								&& message.getBody().toLowerCase().contains(filter))
						{
							messages.add(message);
						}
						else if (DateFormat.format(dateFormat, message.getDate()).toString()
								.toLowerCase().contains(filter))
						{
							messages.add(message);
						}
					}
				}

				results.values = messages;
				results.count = messages.size();

				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results)
			{
				// Runs on the UI thread; filtered is true, so allMessages is kept and only data is
				// rebuilt.
				setMessages((ArrayList<SmsMmsMessage>) results.values, true);
			}
		}

	}
}
