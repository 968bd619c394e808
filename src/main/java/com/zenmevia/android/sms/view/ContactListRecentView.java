/*
 * Displays a flat, checkable list of the contacts that are starred or were contacted at least
 * once, with the most contacted first and then sorted by name. The first populate loads them on a
 * background thread and keeps two lists: a copy of the given numbers for use while loading, and
 * the given list itself, from which numbers matching a row are removed. After loading,
 * getCheckedNumbers joins the checked rows with those leftover numbers, so numbers chosen
 * elsewhere survive a pass through this view.
 */
package com.zenmevia.android.sms.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.activity.ContactListActivity;
import com.zenmevia.android.sms.contact.Contact;
import com.zenmevia.android.sms.contact.ContactCheckable;
import com.zenmevia.android.sms.theme.MysmsTheme;
import com.zenmevia.android.sms.util.EntryListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ContactListRecentView extends ListView implements ContactListView, AdapterView.OnItemClickListener
{
    private ContactListActivity.AvatarHandler avatarHandler;
    
    private ArrayList<ContactCheckable> contactsCheckable;
    private ContactAdapter adapter;
    
    private boolean loaded;
    /**
     * loading blocks a second background load; loaded is set on the UI thread once the rows are in
     * place.
     */
    private boolean loading;
    /**
     * Copy of the numbers given to populate, returned until loading has finished.
     */
    private ArrayList<String> loadedCheckedNumbers;
    private ArrayList<String> hiddenCheckedNumbers;
    
    private boolean avatarsEnabled;
    
    private MysmsTheme theme;
    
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
        contactsCheckable = new ArrayList<ContactCheckable>();
        adapter = new ContactAdapter(getContext(), R.layout.contact_list_item_view);
        setAdapter(adapter);
        setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> view, View subView, int position, long id)
    {
        // Toggles the model and redraws the list; the row view reads the state again on its next
        // bind.
        final ContactCheckable check = adapter.getItem(position);
        if(check != null)
        {
            check.setChecked(!check.isChecked()); // toggle
            adapter.notifyDataSetChanged();
        }
    }
    
    @Override
    public void setAvatarHandler(ContactListActivity.AvatarHandler avatarHandler)
    {
        this.avatarHandler = avatarHandler;
    }

    @Override
    public void populate(final ArrayList<String> checkedNumbers)
    {
        // Cloned before the worker removes matched numbers from checkedNumbers, so this copy still
        // holds every one of them.
        loadedCheckedNumbers = checkedNumbers != null ? (ArrayList<String>)checkedNumbers.clone() : null;
        // After loading, this list holds only the checked numbers not shown in this view.
        // getCheckedNumbers adds the checked rows to a copy of it.
        hiddenCheckedNumbers = checkedNumbers;
        
        if(!loaded)
        {
            // A repeat call during loading only updates the two lists above and returns; the
            // UI-thread step after loading notices this and replays it.
            if(loading)
            {
                return;
            }
            loading = true;
            if(getContext() instanceof Activity)
            {
                ((Activity)getContext()).setProgressBarIndeterminateVisibility(true);
            }
            
            new Thread(new Runnable()
            {
                public void run()
                {                    
                    final ArrayList<ContactCheckable> loadedContacts = new ArrayList<ContactCheckable>();
                    App.getContactManager().getContactsWithPhone(
                        false,
                        new EntryListener<Contact>()
                        {
                            public void onEntry(Contact contact)
                            {                    
                                // Only a contact with a contact count above zero or a star is
                                // kept, so an unstarred contact that was never contacted is
                                // skipped.
                                if(contact.getTimesContacted() > 0 || contact.isStarred())
                                {
                                    final ContactCheckable contactCheckable = new ContactCheckable();
                                    contactCheckable.setContact(contact);
                                    
                                    if(checkedNumbers != null && checkedNumbers.contains(contact.getNumber()))
                                    {
                                        contactCheckable.setChecked(true);
                                        // The number moves out of the list and into the row's
                                        // state, so the list ends up holding only numbers this
                                        // view doesn't show. remove drops one occurrence, so if
                                        // two rows share a number listed once, only the first row
                                        // found is checked.
                                        checkedNumbers.remove(contact.getNumber());
                                    }
                                    
                                    loadedContacts.add(contactCheckable);
                                }
                            }
                        });
                     
                    // sort contacts by times contacted and name
                    Collections.sort(loadedContacts, new Comparator<ContactCheckable>()
                    {
                        @Override
                        public int compare(ContactCheckable object1, ContactCheckable object2)
                        {
                            Contact contact1 = object1.getContact();
                            Contact contact2 = object2.getContact();
                            // Sorts by times contacted, highest first, with ties broken by name
                            // ignoring case: counts 7 and 3 put the 7 first, and two rows with 3
                            // fall back to name order.
                            return contact1.getTimesContacted() > contact2.getTimesContacted() ? -1 : 
                                   contact2.getTimesContacted() > contact1.getTimesContacted() ? 1 :
                                   contact1.getName().compareToIgnoreCase(contact2.getName());
                        }
                    });
                                       
                    // The rows are handed to the adapter on the UI thread, where loading completes.
                                        
                    post(new Runnable()
                    {                                
                        @Override
                        public void run()
                        {
                            contactsCheckable.addAll(loadedContacts);
                            // Set after addAll in the same UI-thread step, so the rows are in
                            // place once loaded reads true on that thread.
                            loaded = true;
                            adapter.notifyDataSetInvalidated();
                            // The references differ only when a later populate replaced the field
                            // while the load was running.
                            if(hiddenCheckedNumbers != checkedNumbers)
                            {
                                // populate was called again while loading; apply its numbers.
                                populate(hiddenCheckedNumbers);
                            }
                            if(getContext() instanceof Activity)
                            {
                                ((Activity)getContext()).setProgressBarIndeterminateVisibility(false);
                            }
                        }
                    });
                }
            }).start();
        }
        else if(checkedNumbers != null)
        {
            // As in the first load, numbers matching a row are removed from the hidden list.
            for(ContactCheckable contactCheckable : contactsCheckable)
            {
                // remove reports whether the number was there, so one call both sets the row's
                // state and shrinks the list; rows whose number is absent become unchecked.
                contactCheckable.setChecked(checkedNumbers.remove(contactCheckable.getContact().getNumber()));
            }

            adapter.notifyDataSetInvalidated();
        }
    }

    @Override
    public ArrayList<String> getCheckedNumbers()
    {
        if(!loaded)
        {
            // Before loading ends the full copy is returned, because the given list may already
            // lack the matched numbers.
            return loadedCheckedNumbers;
        }
        else
        {
            final ArrayList<String> checkedNumbers;
            // A null from populate means there are no hidden numbers, so only the checked rows are
            // returned.
            if(hiddenCheckedNumbers != null)
            {
                checkedNumbers = new ArrayList<String>(hiddenCheckedNumbers);
            }
            else
            {
                checkedNumbers = new ArrayList<String>();
            }
            
            for(ContactCheckable contactCheckable : contactsCheckable)
            {
                if(contactCheckable.isChecked())
                {   
                    // Appends to a copy of the hidden list, so repeated calls give the same result.
                    checkedNumbers.add(contactCheckable.getContact().getNumber());
                }
            }
            
            return checkedNumbers;
        }
    }

    @Override
    public void setAvatarsEnabled(boolean avatarsEnabled)
    {
        this.avatarsEnabled = avatarsEnabled;
    }
    
    private class ContactAdapter extends ArrayAdapter<ContactCheckable>
    {
        public ContactAdapter(Context context, int textViewResourceId)
        {
            // The adapter is backed by contactsCheckable, so filling that list on the UI thread
            // changes its data directly.
            super(context, textViewResourceId, contactsCheckable);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            final ContactCheckable cc = getItem(position);

            // A row is inflated, and the theme applied, only when no recycled view is offered.
            if(convertView == null)
            {
                convertView = LayoutInflater
                    .from(getContext())
                    .inflate(R.layout.contact_list_item_view, parent, false);
                
                if(theme != null)
                {
                    ((ContactListItemView)convertView).applyTheme(theme);
                }
            }

            final ContactListItemView view = (ContactListItemView)convertView;
            // Set before binding because setContactCheckable reads the flag.
            view.setAvatarEnabled(avatarsEnabled);
            view.setContactCheckable(cc);
            
            if(avatarsEnabled && !cc.getContact().isAvatarLoaded())
            {
                // setContactCheckable leaves an unloaded avatar unchanged, so without this call a
                // recycled row would keep the previous contact's picture until the handler
                // delivers a new one.
                view.updateAvatar();
                
                // call avatar handler to load avatar 
                if(avatarHandler != null)
                {
                    avatarHandler.loadAvatar(view, cc.getContact());
                }
            }
            
            return convertView;
        }
    }

    @Override
    public void applyTheme(MysmsTheme theme)
    {
        // Rows inflated later pick up this theme in getView.
        this.theme = theme;
        theme.applyStyle(this, android.R.attr.listViewStyle, R.styleable.listView);
    }
}
