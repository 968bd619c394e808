/*
 * Shows every phone contact as a checkable list with fast-scroll sections by first letter. The
 * first populate call loads the contacts once on a background thread. That load marks the
 * requested numbers as checked, filters entries in blacklist mode, sorts by name and then posts
 * the list to the adapter on the UI thread. Later populate calls only re-apply check states. Until
 * the load ends, getCheckedNumbers answers with a copy of the numbers first passed in, and a tap
 * on a row toggles that entry.
 */
package com.zenmevia.android.lib.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.contact.Contact;
import com.zenmevia.android.lib.contact.ContactCheckable;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.util.BlacklistUtil;
import com.zenmevia.android.lib.util.EntryListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;

public class ContactListAllView extends ListView implements ContactListView, AdapterView.OnItemClickListener {
    
    private static Logger logger = Logger.getLogger(ContactListAllView.class);

	private ContactAdapter adapter;
	/**
	 * Filled by the loader thread while holding this list's own lock. The adapter copies it on the
	 * UI thread only after the load has posted back.
	 */
	private final ArrayList<ContactCheckable> contactsCheckable = new ArrayList<ContactCheckable>();

	/**
	 * Set once the background load has finished and never cleared, so every later populate takes
	 * the re-check branch.
	 */
	private boolean loaded;
	private boolean loading;
	/**
	 * Keeps only the argument of the latest call made during a load, because earlier ones are
	 * overwritten.
	 */
	private ArrayList<String> pendingCheckedNumbers;

	/**
	 * Copy of the first populate argument, served by getCheckedNumbers until loaded is set. It is
	 * null if that argument was null or populate has not run yet.
	 */
	private ArrayList<String> loadedCheckedNumbers;
	/**
	 * When true, the loader drops group chats, the echo address and numbers whose sync is blocked.
	 */
	private boolean isBlackList = false;
	
	public ContactListAllView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public ArrayList<String> getCheckedNumbers() {
    	// The live list is not yet complete at this point, so the numbers the caller asked for are
    	// returned instead.
    	if (!loaded) {
    		return loadedCheckedNumbers;
    	} else {
	    	ArrayList<String> checkedNumbers = new ArrayList<String>();
	    	for (ContactCheckable contactCheckable : contactsCheckable) {
	    		if (contactCheckable.isChecked()) {
	    			checkedNumbers.add(contactCheckable.getContact().getNumber());
	    		}
	    	}
	    	return checkedNumbers;
    	}
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // The adapter starts empty and only gets entries from updateContacts after the load.
        adapter = new ContactAdapter(getContext(), R.layout.contact_list_item_view);
        setFastScrollEnabled(true);
        setAdapter(adapter);
        setOnItemClickListener(this);
        
        setCacheColorHint(getResources().getColor(android.R.color.transparent));
        setBackgroundResource(android.R.color.transparent);
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	ContactCheckable contactCheckable = adapter.getItem(position);
    	if (contactCheckable != null) {
    		// Only the model is toggled here; notifyDataSetChanged then redraws the rows so the
    		// checkbox follows it.
    		contactCheckable.setChecked(!contactCheckable.isChecked());
    		adapter.notifyDataSetChanged();
    	}
    }

	@Override
	public void populate(final ArrayList<String> checkedNumber) {
	    if (!loaded) {
	        // Only one background load runs; the numbers of a call made while it is running are
	        // applied once it ends.
	        if (loading) {
	            pendingCheckedNumbers = checkedNumber;
	            return;
	        }
	        loading = true;
	        // A copy is kept because the loader removes each matched number from checkedNumber
	        // itself, and that object is the caller's list.
	        loadedCheckedNumbers = checkedNumber != null ? (ArrayList<String>) checkedNumber.clone() : null;
	        
	        if (getContext() instanceof Activity) {
	            ((Activity) getContext()).setProgressBarIndeterminateVisibility(true);
	        }
    		new Thread(new Runnable() {
				@Override
				public void run() {
				    synchronized(contactsCheckable) {
				        contactsCheckable.clear();
				        App.getContactManager().getContactsWithPhone(false, true, true, new EntryListener<Contact>() {
				            @Override
				            public void onEntry(Contact contact) {
				                ContactCheckable contactCheckable = new ContactCheckable();
				                contactCheckable.setContact(contact);
				                // Each matched number is removed, so after the scan checkedNumber
				                // holds only numbers that no contact had.
				                if (checkedNumber != null &&
                                    checkedNumber.contains(contact.getNumber())) {
				                    contactCheckable.setChecked(true);
				                    checkedNumber.remove(contact.getNumber());
				                }
				                
				                boolean add = true;
                                if (isBlackList)
                                {
                                    // In blacklist mode, a contact survives only if it is not a
                                    // group chat, not the echo address and not sync-blocked.
                                    add = !contact.isGroupChat();

                                    // block echo address
                                    if (contactCheckable.getContact().getNumber().equals(getResources().getString(R.string.echo_contact_address)))
                                    {
                                        add = false;
                                    }
                                    else if (BlacklistUtil.isMsisdnSyncBlocked(I18n.normalizeMsisdn(contact.getNumber())))
                                    {
                                        add = false;
                                    }
                                }
                 
                                if (add)
                                {
                                    contactsCheckable.add(contactCheckable);
                                }
                            }
                        });
                        
                        // Leftover numbers still get a checked entry, so the selection is not
                        // lost; for example, 3 requested with 2 found adds 1 here. These entries
                        // skip the blacklist filters.
                        if (checkedNumber != null) {
                            for (String number : checkedNumber) {
                                ContactCheckable contactCheckable = new ContactCheckable();
                                contactCheckable.setContact(App.getContactManager().getContact(number, false));
                                contactCheckable.setChecked(true);
                                contactsCheckable.add(contactCheckable);
                            }
                        }
                            
    					try {
                            Collections.sort(contactsCheckable, new Comparator<ContactCheckable>() {
                                @Override
                                public int compare(ContactCheckable contactCheckable1, ContactCheckable contactCheckable2) {
                                    return contactCheckable1.getContact().getName().compareTo(contactCheckable2.getContact().getName());
                                }
                            });
    					} catch (ArrayIndexOutOfBoundsException ex) {
    	                    if (logger.isDebugEnabled()) {
    	                        logger.debug("failed to sort contacts");
    	                    }
    					}

                        // Set before posting, so the replayed populate below takes the
                        // already-loaded branch instead of queueing again.
                        loaded = true;
                        
                        // The adapter and the progress indicator belong to the UI, so they are
                        // updated through post.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                adapter.updateContacts();
                                if (getContext() instanceof Activity) {
                                    ((Activity) getContext()).setProgressBarIndeterminateVisibility(false);
                                }
                                if (pendingCheckedNumbers != null) {
                                    populate(pendingCheckedNumbers);
                                    pendingCheckedNumbers = null;
                                }
                            }
                        });
				    }
				}
    		}).start();
		} else {
		    // A null argument leaves all check states unchanged. Otherwise each entry is checked
		    // exactly when its number is in the list, so numbers left out get unchecked.
		    if (checkedNumber != null) {
                for (ContactCheckable contactCheckable : contactsCheckable) {
                    contactCheckable.setChecked(checkedNumber.contains(contactCheckable.getContact().getNumber()));
                }
                adapter.notifyDataSetInvalidated();
		    }
		}
	}

	@Override
	public void setAvatarsEnabled(boolean avatarsEnabled) {
		adapter.setAvatarsEnabled(avatarsEnabled);
	}

	@Override
	public void setBlackList(boolean isBlackList) {
	    this.isBlackList = isBlackList;
	}
	
	@Override
    public void setMaxNumberRecipients(int count) {
        // no limit
    }

	@Override
    public void setContactsSelectedListener(ContactsSelectedListener listener) {
        // nothing to do
    }

    @Override
    public void updateContactsSelectedListener() {
        // nothing to do
    }
	
	/**
	 * Mirrors contactsCheckable and keeps one section per distinct uppercased first letter of a
	 * name. Each section records the adapter position of its first entry.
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
			// A section index past the end falls back to the top of the list.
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
            ContactCheckable contactCheckable = getItem(position);

            // Recycled rows are reused as they are, and the cast below relies on every row being
            // inflated from contact_list_item_view.
            if (convertView == null) {
                // inflate new layout
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.contact_list_item_view, parent, false);
            }

            ContactListItemView contactListItemView = (ContactListItemView) convertView;
            contactListItemView.setContactCheckable(contactCheckable);
            
            if (avatarsEnabled && !contactCheckable.getContact().isAvatarLoaded()) {
                contactListItemView.updateAvatar();
            }
            
            return convertView;
        }

        public void setAvatarsEnabled(boolean avatarsEnabled) {
			this.avatarsEnabled = avatarsEnabled;
		}

		/**
		 * Example: the names Anna, Ben, bob and Carl give sections A, B and C at positions 0, 1
		 * and 3. A letter met again later does not open a new section, so the index depends on the
		 * list being sorted by name.
		 */
		public void updateContacts() {
			clear();
			sections.clear();
			sectionIndex.clear();

			int itemNumber = 0;
			for (ContactCheckable contactCheckable : contactsCheckable) {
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
