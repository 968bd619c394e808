/*
 * Shows the user's friends, or a given list of numbers, as a checkable list capped at
 * maxNumberRecipients checked entries. populate builds the entries synchronously, leaving out the
 * echo address and the user's own number. The adapter groups those entries into fast-scroll
 * sections by first letter. Both a row tap and a direct checkbox click enforce the cap, then
 * report the new checked count to the ContactsSelectedListener, so that listener has to be set
 * before the user interacts with the list.
 */
package com.zenmevia.android.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.android.lib.contact.Contact;
import com.zenmevia.android.lib.contact.ContactCheckable;
import com.zenmevia.android.lib.contact.FriendsCache;
import com.zenmevia.android.lib.i18n.I18n;

import java.util.ArrayList;
import java.util.List;

public class ContactListFriendsView extends ListView implements ContactListView, AdapterView.OnItemClickListener {

	private ContactAdapter adapter;
	/**
	 * Created in onFinishInflate; populate appends to it and never clears it, so each call adds
	 * entries.
	 */
	private ArrayList<ContactCheckable> contactsCheckable;
	private String echoContactAdress;
	private ContactsSelectedListener listener;
	private AccountPreferences preferences;
	private InputMethodManager inputMethodManager;
	/**
	 * Upper bound on checked entries, never negative, and 0 until onFinishInflate sets it from
	 * resources.
	 */
	private int maxNumberRecipients = 0;

	public ContactListFriendsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private int getNumberOfChecked() {
		int checkedNumber = 0;
		for (ContactCheckable contactCheckable : contactsCheckable) {
			if (contactCheckable.isChecked()) {
				checkedNumber++;
			}
		}
		return checkedNumber;
	}
	
	/**
	 * The list's own window token serves, so no view needs to have the focus.
	 */
	private void hideKeyboard() {
	    inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);   
	}

    @Override
    public ArrayList<String> getCheckedNumbers() {
    	ArrayList<String> checkedNumbers = new ArrayList<String>();
    	for (ContactCheckable contactCheckable : contactsCheckable) {
    		if (contactCheckable.isChecked()) {
    			checkedNumbers.add(contactCheckable.getContact().getNumber());
    		}
    	}
    	return checkedNumbers;
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        setCacheColorHint(getResources().getColor(android.R.color.transparent));
        setBackgroundResource(android.R.color.transparent);
        
        contactsCheckable = new ArrayList<ContactCheckable>();
        adapter = new ContactAdapter(getContext(), R.layout.contact_list_item_view);

        // One below the resource value: a value of 10 allows 9 checked entries, and a value of 0
        // clamps to 0.
        setMaxNumberRecipients(getResources().getInteger(R.integer.group_max_recipients_count)-1);
        echoContactAdress = getResources().getString(R.string.echo_contact_address);
        preferences = App.getAccountPreferences();

        inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        setFastScrollEnabled(true);
        setAdapter(adapter);
        setOnItemClickListener(this);
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	ContactCheckable contactCheckable = (ContactCheckable) adapter.getItem(position);
    	hideKeyboard();
    	adapter.notifyDataSetChanged();
    	if (contactCheckable != null) {
    		// An entry can always be unchecked, but a new check is refused once the count already
    		// reaches the cap. For example, with a cap of 9 and 9 entries checked, a tenth tap
    		// leaves the entry unchecked.
    		if (contactCheckable.isChecked()) {
    			contactCheckable.setChecked(false);
    		} else if (getNumberOfChecked() >= maxNumberRecipients) {
    			contactCheckable.setChecked(false);
    		} else {
    			contactCheckable.setChecked(true);
    		}
    		adapter.notifyDataSetChanged();
    		updateContactsSelectedListener();
    	}
    }

	@Override
	public void populate(ArrayList<String> checkedNumber) {
	    // Stays 0 when the account has no number, so the own-number filter then drops only numbers
	    // that normalize to 0.
	    long myMsisdnAsLong = 0;
        if (preferences.getMsisdn() != null)
        {
            myMsisdnAsLong = I18n.normalizeMsisdnApi(preferences.getMsisdn());
        }
		// populate friend list
		if (checkedNumber == null) {
			for (Contact contact : FriendsCache.getFriendList()) {
				if (!contact.getNumber().equals(echoContactAdress) &&
				        I18n.normalizeMsisdnApi(contact.getNumber()) != myMsisdnAsLong) {
					ContactCheckable contactCheckable = new ContactCheckable();
					contactCheckable.setContact(contact);
					contactsCheckable.add(contactCheckable);
				}
			}
		} else {
			for (String friend : checkedNumber) {
				if (!friend.equals(echoContactAdress) &&
				    I18n.normalizeMsisdnApi(friend) != myMsisdnAsLong) {
					ContactCheckable contactCheckable = new ContactCheckable();
					// Each given number is looked up by its normalized form.
					contactCheckable.setContact(App.getContactManager().getContact(I18n.normalizeMsisdn(friend), true));
					contactsCheckable.add(contactCheckable);
				}
			}
		}

		// Rebuilds the adapter rows and the sections from the whole list.
		adapter.updateContacts();
		adapter.notifyDataSetInvalidated();
    }

	@Override
	public void setAvatarsEnabled(boolean avatarsEnabled) {
		adapter.setAvatarsEnabled(avatarsEnabled);
	}

	@Override
	public void setBlackList(boolean isBlackList) {
	    // only for all contact
	}
	
	@Override
	public void setContactsSelectedListener(ContactsSelectedListener listener) {
		this.listener = listener;
	}

	@Override
    public void setMaxNumberRecipients(int count) {
        if(count < 0) {
            maxNumberRecipients = 0;
        } else {
            maxNumberRecipients = count;
        }
    }

    @Override
    public void updateContactsSelectedListener() {
        // Throws a NullPointerException if no listener was set; it is called after every check
        // change made in this view.
        listener.onFriendsSelected(getNumberOfChecked());
    }

	/**
	 * Same sectioning as the list of all contacts: one section per distinct uppercased first
	 * letter, each holding the position of its first entry.
	 */
	private class ContactAdapter extends ArrayAdapter<ContactCheckable> implements SectionIndexer {

		private boolean avatarsEnabled;
		private List<String> sections = new ArrayList<String>();
		private List<Integer> sectionIndex = new ArrayList<Integer>();

		public ContactAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

		@Override
		public int getPositionForSection(int section) {
			// A section index past the end falls back to position 0.
			if (section >= sectionIndex.size()) {
				return 0;
			}
			return sectionIndex.get(section);
		}

		@Override
		public int getSectionForPosition(int position) {
			ContactCheckable item = getItem(position);
			String section = item.getContact().getName().substring(0, 1).toUpperCase();
			// Returns -1 when the letter is not among the sections.
			return sections.indexOf(section);
		}

		@Override
		public Object[] getSections() {
			String[] sectionsArr = new String[sections.size()];
			return sections.toArray(sectionsArr);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ContactCheckable contactCheckable = getItem(position);

			// inflate new layout
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				convertView = inflater.inflate(R.layout.contact_list_item_view, parent, false);
			}

			ContactListItemView contactListItemView = (ContactListItemView) convertView;
			contactListItemView.setContactCheckable(contactCheckable);

			// When onClick runs, the checkbox has already toggled and the row's change listener
			// has updated the entry. The count therefore includes the new check, which is why the
			// test uses > rather than >=. For example, with a cap of 9, a tenth check makes the
			// count 10, and 10 > 9 undoes it.
			final CheckBox box = (CheckBox) convertView.findViewById(R.id.checked);
			box.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					hideKeyboard();
					adapter.notifyDataSetChanged();
					if (box.isChecked() && getNumberOfChecked() > maxNumberRecipients) {
						box.setChecked(false);
					}
					adapter.notifyDataSetChanged();
					updateContactsSelectedListener();
				}
			});

			adapter.notifyDataSetChanged();

			if (avatarsEnabled && !contactCheckable.getContact().isAvatarLoaded()) {
				contactListItemView.updateAvatar();
			}

			return convertView;
		}

		public void setAvatarsEnabled(boolean avatarsEnabled) {
			this.avatarsEnabled = avatarsEnabled;
		}

		public void updateContacts() {
			clear();
			sections.clear();
			sectionIndex.clear();

			int itemNumber = 0;
			for (ContactCheckable contactCheckable : contactsCheckable) {
				// Sections follow the list order, so a letter gets one section at its first
				// occurrence only.
				String section = contactCheckable.getContact().getName().substring(0, 1).toUpperCase();
				if (!sections.contains(section)) {
					sections.add(section);
					sectionIndex.add(itemNumber);
				}
				add(contactCheckable);
				itemNumber++;
			}
		}
	}
}
