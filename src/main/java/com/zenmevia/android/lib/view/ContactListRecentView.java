/*
 * Shows a checkable list of the contacts with a phone that were contacted at least once or are
 * starred, most contacted first, then by name. populate loads the rows once on a background thread
 * and marks the rows whose numbers it was given. The UI thread then adds these rows to the list
 * the adapter shows, and later calls only re-mark rows. Tapping a row toggles its mark.
 * getCheckedNumbers reports the marked rows plus any given numbers that matched no row. A theme
 * set by applyTheme only takes effect at the next populate.
 */
package com.zenmevia.android.lib.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.ContactListActivity;
import com.zenmevia.android.lib.contact.Contact;
import com.zenmevia.android.lib.contact.ContactCheckable;
import com.zenmevia.android.lib.theme.MysmsTheme;
import com.zenmevia.android.lib.util.EntryListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ContactListRecentView extends ListView implements ContactListView, AdapterView.OnItemClickListener
{
	private ContactAdapter adapter;
	
	/**
	 * The adapter's backing list: rows are added to it directly and then announced with
	 * notifyDataSetInvalidated.
	 */
	private ArrayList<ContactCheckable> contactsCheckable;
	
	/**
	 * Copy of the numbers from the last populate call; getCheckedNumbers returns it until loading
	 * is done.
	 */
	private ArrayList<String> loadedCheckedNumbers;
	private ArrayList<String> hiddenCheckedNumbers;
			
	private boolean avatarsEnabled;
	
	/**
	 * Turns true on the UI thread once the rows are added, and from then on populate only re-marks
	 * rows.
	 */
	private boolean loaded;
	
	private boolean loading;
	
	private ContactListActivity.AvatarHandler avatarHandler;
	
	private MysmsTheme theme;
					
	/**
	 * A view built in code is not inflated, so onFinishInflate is called here to create the list
	 * and the adapter.
	 */
	public ContactListRecentView(Context context)
	{
		super(context);
		onFinishInflate();
	}
	
	public ContactListRecentView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	@Override
	public void onFinishInflate()
	{
		super.onFinishInflate();
		
		// Created before the adapter, because the adapter's constructor takes this list as its
		// data.
		contactsCheckable = new ArrayList<ContactCheckable>();
		adapter = new ContactAdapter(getContext(), R.layout.contact_list_item_view);
		
		setAdapter(adapter);
		setOnItemClickListener(this);
		
		setCacheColorHint(getResources().getColor(android.R.color.transparent));
		setBackgroundResource(android.R.color.transparent);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The new state is kept on the row's object, and notifyDataSetChanged redraws the row.
		ContactCheckable check = (ContactCheckable)adapter.getItem(position);
		if (check != null)
		{
			check.setChecked(!check.isChecked());
			adapter.notifyDataSetChanged();
		}
	}
	
	public void setAvatarHandler(ContactListActivity.AvatarHandler avatarHandler)
	{
		this.avatarHandler = avatarHandler;
	}
	
	public void populate(final ArrayList<String> checkedNumbers)
	{
		// Copied before the loader starts removing matched numbers from checkedNumbers.
		loadedCheckedNumbers = checkedNumbers != null ? (ArrayList<String>)checkedNumbers.clone() : null;
		// The loader removes each number it matches from this list, so afterwards it holds only
		// numbers with no row here; getCheckedNumbers adds the checked rows to a copy of it.
		hiddenCheckedNumbers = checkedNumbers;
		
		// Contacts are loaded only once; calls after loading just set each row's checked state
		// from the given numbers.
		if (!loaded && !loading)
		{
			loading = true;
			// The progress spinner shows only when the context is an Activity; the posted runnable
			// hides it again.
			if (getContext() instanceof Activity)
			{
				((Activity)getContext()).setProgressBarIndeterminateVisibility(true);
			}
			
			new Thread(new Runnable() {
	        	public void run()
	        	{
	        		// Runs on a background thread and collects into a local list, which is added to
	        		// the adapter's list on the UI thread in the runnable posted below.
	        		final ArrayList<ContactCheckable> loadedContacts = new ArrayList<ContactCheckable>();
	        		App.getContactManager().getContactsWithPhone(false, true, true, new EntryListener<Contact>() {
	        			
	        			public void onEntry(Contact contact)
	        			{		        					
	        				if (contact.getTimesContacted() > 0 || contact.isStarred())
	        				{
	        					ContactCheckable contactCheckable = new ContactCheckable();
	        					contactCheckable.setContact(contact);
	        					
	        					// contains and remove each act on one entry, so if two contacts
	        					// share a number that is listed once, only the first one delivered
	        					// is marked; e.g. given [x], with rows A and B both on x, A is
	        					// marked and the list becomes empty.
	        					if (checkedNumbers != null && checkedNumbers.contains(contact.getNumber()))
	        					{
	        						contactCheckable.setChecked(true);
	        						checkedNumbers.remove(contact.getNumber());
	        					}
	        						        					
	        					loadedContacts.add(contactCheckable);
	        				}
	        			}
	        		});
	        		
	        		// Sorts by times contacted, highest first, and breaks ties by name ignoring
	        		// case; e.g. A(5), B(5), C(9) sorts to C, A, B.
	        		Collections.sort(loadedContacts, new Comparator<ContactCheckable>() {
	        			public int compare(ContactCheckable object1, ContactCheckable object2)
	        			{
	        				Contact contact1 = object1.getContact();
	        				Contact contact2 = object2.getContact();
	        				
	        				if (contact1.getTimesContacted() > contact2.getTimesContacted())
	        				{
	        					return -1;
	        				}
	        				else if (contact2.getTimesContacted() > contact1.getTimesContacted())
	        				{
	        					return 1;
	        				}
	        				else
	        				{
	        					return contact1.getName().compareToIgnoreCase(contact2.getName());
	        				}
	        			}
	        		});
	        		
	        		// post runs this on the UI thread, so the adapter's list is changed only
	        		// there.
	        		post(new Runnable() {
	        			public void run()
	        			{
	        				contactsCheckable.addAll(loadedContacts);
	        				// Set once the rows are added, so getCheckedNumbers reads the row
	        				// states from here on.
	        				loaded = true;
	        				adapter.notifyDataSetInvalidated();
	        				// populate was called again while loading; apply its numbers.
	        				if (hiddenCheckedNumbers != checkedNumbers)
	        				{
	        					// loaded is now true, so this call takes the branch that re-marks
	        					// the existing rows.
	        					populate(hiddenCheckedNumbers);
	        				}
	        				
	        				if (getContext() instanceof Activity)
	        				{
	        					((Activity)getContext()).setProgressBarIndeterminateVisibility(false);
	        				}
	        			}
	        		});
	        	}
			}).start();
		}
		else if (checkedNumbers != null)
		{
			for (ContactCheckable contactCheckable : contactsCheckable)
			{
				// remove returns whether the number was present and also drops it, so unmatched
				// numbers stay in hiddenCheckedNumbers; e.g. numbers [a, x] with rows a and b mark
				// a, clear b and leave [x].
				contactCheckable.setChecked(checkedNumbers.remove(contactCheckable.getContact().getNumber()));
			}
			
			adapter.notifyDataSetInvalidated();			
		}
		
		// The divider and selector come from the theme stored by applyTheme; if the theme has no
		// drawable, the current one stays.
		if (theme != null)
		{
            Drawable divider = theme.getDrawable(R.attr.listDividerDrawable);
            if (divider != null)
            {
                setDivider(divider);
            }
            Drawable selector = theme.getDrawable(R.attr.listSelectorDrawable);
            if (selector != null)
            {
                setSelector(selector);
            }
		}
	}
	
	/**
	 * Before loading finishes this returns the numbers from the last populate call. Afterwards it
	 * returns the numbers with no row here plus the numbers of the checked rows, in a new list, so
	 * repeated calls give the same result.
	 */
	public ArrayList<String> getCheckedNumbers()
	{
		ArrayList<String> checkedNumbers;
		if (!loaded)
		{
			checkedNumbers = loadedCheckedNumbers;
		}
		else
		{			
			if (hiddenCheckedNumbers != null)
			{
				checkedNumbers = new ArrayList<String>(hiddenCheckedNumbers);
			}
			else
			{
				checkedNumbers = new ArrayList<String>();
			}
			
			for (ContactCheckable contactCheckable : contactsCheckable)
			{
				if (contactCheckable.isChecked())
				{
					checkedNumbers.add(contactCheckable.getContact().getNumber());
				}
			}
		}
		
		return checkedNumbers;
	}
	
	public void setMaxNumberRecipients(int maxNumberRecipients)
	{
		//NO-OP		
	}
	
	public void setContactsSelectedListener(ContactsSelectedListener listener)
	{
		//NO-OP
	}
	
	/**
	 * Read each time a row is bound, so a change shows only on rows bound afterwards.
	 */
	public void setAvatarsEnabled(boolean avatarsEnabled)
	{
		this.avatarsEnabled = avatarsEnabled;				
	}
	
	public void updateContactsSelectedListener()
	{
		//NO-OP
	}
	
	public void setBlackList(boolean isBlackList)
	{
		//NO-OP
	}
	
	public void applyTheme(MysmsTheme theme)
	{
		this.theme = theme;
	}
	
	private class ContactAdapter extends ArrayAdapter<ContactCheckable>
	{	
		public ContactAdapter(Context context, int textViewResourceId)
		{
			super(context, textViewResourceId, contactsCheckable);
		}
			
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ContactCheckable cc = getItem(position);
			
			if (convertView == null)
			{
				// The cast below needs the root of this layout to be a ContactListItemView.
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.contact_list_item_view, parent, false);
			}
			ContactListItemView view = (ContactListItemView)convertView;
			view.setContactCheckable(cc);
			
			// If avatars are on and this contact's avatar is not loaded yet, the row refreshes its
			// avatar and, when a handler is set, asks the handler to load the picture for this
			// row.
			if (avatarsEnabled && !cc.getContact().isAvatarLoaded())
			{						
				view.updateAvatar();
				
				if (avatarHandler != null)
				{
					avatarHandler.loadAvatar(view, cc.getContact());
				}
			}
			
			return convertView;
		}
	}
}
