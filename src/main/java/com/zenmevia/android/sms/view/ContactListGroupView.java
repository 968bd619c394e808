/*
 * Shows contact groups as an expandable list whose child rows are checkable contacts, so numbers
 * can be picked group by group. The first populate loads the groups on a background thread, sorts
 * them by name ignoring case and hands them to the UI thread. Later calls only re-apply the given
 * numbers to members that are already loaded. A group's members are fetched lazily, when it is
 * first expanded or checked, and start checked if their number is in the list given to populate.
 * getCheckedNumbers folds the check states of the loaded members back into that same list. The
 * inner adapter reads groupsCheckable directly and also handles group header clicks and checkbox
 * changes.
 */
package com.zenmevia.android.sms.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.activity.ContactListActivity;
import com.zenmevia.android.sms.contact.Contact;
import com.zenmevia.android.sms.contact.ContactCheckable;
import com.zenmevia.android.sms.contact.ContactGroup;
import com.zenmevia.android.sms.contact.ContactGroupCheckable;
import com.zenmevia.android.sms.theme.MysmsTheme;
import com.zenmevia.android.sms.util.EntryListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ContactListGroupView extends ExpandableListView implements ContactListView, ExpandableListView.OnChildClickListener
{
    /**
     * Loads avatars for rows whose contact has none loaded yet; while it is null, such rows keep
     * the default picture.
     */
    private ContactListActivity.AvatarHandler avatarHandler;
    
    /**
     * Groups in display order, filled on the UI thread after loading and read by the adapter by
     * position.
     */
    private ArrayList<ContactGroupCheckable> groupsCheckable;
    private ContactAdapter adapter;
    
    /**
     * False until the groups have been fetched; until then getCheckedNumbers returns the given
     * list untouched.
     */
    private boolean loaded;
    /**
     * The list given to populate, kept by reference and not copied: new members start checked from
     * it, and getCheckedNumbers edits it in place, so the caller's list changes too.
     */
    private ArrayList<String> checkedNumbers;
    
    /**
     * Read each time a child row is bound, so a change only affects rows drawn afterwards.
     */
    private boolean avatarsEnabled;
    
    /**
     * Kept so that rows inflated later get the same styling; it is null until applyTheme is
     * called.
     */
    private MysmsTheme theme;
    
    public ContactListGroupView(Context context)
    {
        super(context);
        // Created from code rather than from a layout, so onFinishInflate is called here to build
        // the list and adapter; the XML constructor leaves that to inflation.
        onFinishInflate();
    }

    public ContactListGroupView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    @Override
    public void onFinishInflate()
    {
        super.onFinishInflate();
        // The adapter has no data of its own and reads this list, so the list must exist before
        // setAdapter.
        groupsCheckable = new ArrayList<ContactGroupCheckable>();
        adapter = new ContactAdapter();
        setAdapter(adapter);
        setOnChildClickListener(this);
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id)
    {
        // Toggling the model and then notifying the adapter redraws the row's checkbox; returning
        // true marks the click as handled.
        final ContactCheckable check = adapter.getChild(groupPosition, childPosition);
        if(check != null)
        {
            check.setChecked(!check.isChecked()); // toggle
            adapter.notifyDataSetChanged();
            return true;
        }
        return false;
    }
    
    @Override
    public void setAvatarHandler(ContactListActivity.AvatarHandler avatarHandler)
    {
        this.avatarHandler = avatarHandler;
    }

    @Override
    public void populate(final ArrayList<String> checkedNumbers)
    {
        this.checkedNumbers = checkedNumbers;
        
        if(!loaded)
        {
            // Only an Activity context has the title-bar progress indicator to switch on.
            if(getContext() instanceof Activity)
            {
                ((Activity)getContext()).setProgressBarIndeterminateVisibility(true);
            }
            
            new Thread(new Runnable()
            {
                public void run()
                {                    
                    final ArrayList<ContactGroupCheckable> groups = new ArrayList<ContactGroupCheckable>();
                    App.getContactManager().getContactGroups(
                        new EntryListener<ContactGroup>()
                        {
                            public void onEntry(ContactGroup group)
                            {                    
                                // This runs on the worker thread and fills a local list that is
                                // handed to the adapter on the UI thread.
                                groups.add(new ContactGroupCheckable(group, false));
                            }
                        });
                    
                    // sort groups by name
                    Collections.sort(groups, new Comparator<ContactGroupCheckable>()
                    {
                        @Override
                        public int compare(ContactGroupCheckable group1, ContactGroupCheckable group2)
                        {
                            return group1.getContactGroup().getName().compareToIgnoreCase(group2.getContactGroup().getName());
                        }
                    });
                    
                    loaded = true;
                    
                    // post runs the hand-over on the UI thread, the thread on which the adapter's
                    // list is changed and notified.
                    post(new Runnable()
                    {                                
                        @Override
                        public void run()
                        {
                            groupsCheckable.addAll(groups);
                            // Invalidating makes the list rebuild every group row from the new
                            // contents.
                            adapter.notifyDataSetInvalidated();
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
            // Loaded members get their state recomputed from the new numbers, which can check or
            // uncheck them; groups not loaded yet pick the numbers up later in
            // loadContactCheckable, since it reads the field.
            for(ContactGroupCheckable groupCheckable : groupsCheckable)
            {                    
                if(groupCheckable.getContacts() != null)
                {
                    for(ContactCheckable contactCheckable : groupCheckable.getContacts())
                    {
                        contactCheckable.setChecked(checkedNumbers.contains(contactCheckable.getContact().getNumber()));
                    }
                }
            }

            adapter.notifyDataSetInvalidated();
        }
    }

    @Override
    public ArrayList<String> getCheckedNumbers()
    {
        // Before loading ends no row exists, so the numbers given to populate are returned as they
        // are, possibly null.
        if(!loaded)
        {
            return checkedNumbers;
        }
        else
        {
            if(checkedNumbers == null)
            {
                // Creating the list here means a null from populate can still produce checked
                // numbers.
                checkedNumbers = new ArrayList<String>();
            }
            
            // Only loaded members are visited, so the numbers of contacts in groups never opened
            // stay as given. A number checked in one group but unchecked in a later one is
            // removed: for example, under Family (checked) and Work (unchecked) it ends up absent,
            // because Work sorts after Family and is visited last.
            for(ContactGroupCheckable groupCheckable : groupsCheckable)
            {                    
                if(groupCheckable.getContacts() != null)
                {
                    for(ContactCheckable contactCheckable : groupCheckable.getContacts())
                    {
                        String number = contactCheckable.getContact().getNumber();
                        if(contactCheckable.isChecked())
                        {
                            if(!checkedNumbers.contains(number))
                            {
                                checkedNumbers.add(number);
                            }
                        }
                        else
                        {
                            if(checkedNumbers.contains(number))
                            {
                                checkedNumbers.remove(number);
                            }
                        }
                    }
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
    
    /**
     * Adapter over groupsCheckable. Group rows are header views with a checkbox and child rows are
     * ContactListItemViews, and it also acts as the click and check listener of every header it
     * binds.
     */
    private class ContactAdapter extends BaseExpandableListAdapter implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
    {
        @Override
        public ContactCheckable getChild(int groupPosition, int childPosition)
        {
            // Expects the group's members to be loaded; getChildrenCount reports 0 until then, so
            // no child position exists for an unloaded group.
            return getGroup(groupPosition).getContacts().get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition)
        {
            // Ids are just positions, which is why hasStableIds returns false.
            return childPosition;
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, View convertView, final ViewGroup parent)
        {
            final ContactCheckable cc = getChild(groupPosition, childPosition);

            // A row is inflated only when there is no recycled view to reuse. The theme is applied
            // only then, because a recycled row already carries it.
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
            
            // setContactCheckable leaves the image alone when no avatar is loaded, so a recycled
            // row could still show the previous contact's picture. updateAvatar shows the default
            // picture while the handler fetches the real one.
            if(avatarsEnabled && !cc.getContact().isAvatarLoaded())
            {
                view.updateAvatar();
                
                // call avatar handler to load avatar 
                if(avatarHandler != null)
                {
                    avatarHandler.loadAvatar(view, cc.getContact());
                }
            }
            
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition)
        {
            final ContactGroupCheckable group = getGroup(groupPosition);
            // A group whose members are not loaded counts as having no children.
            return group.getContacts() != null ? group.getContacts().size() : 0;
        }

        @Override
        public ContactGroupCheckable getGroup(int groupPosition)
        {
            return groupsCheckable.get(groupPosition);
        }

        @Override
        public int getGroupCount()
        {
            return groupsCheckable.size();
        }

        @Override
        public long getGroupId(int groupPosition)
        {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
        {
            if(convertView == null)
            {
                convertView = LayoutInflater
                    .from(getContext())
                    .inflate(R.layout.contact_list_group_item_view, parent, false);
                
                if(theme != null)
                {
                    ((ContactListGroupItemView)convertView).applyTheme(theme);
                }
            }

            final ContactListGroupItemView view = (ContactListGroupItemView)convertView;
            view.setContactGroup(getGroup(groupPosition));
            // The header reports to this adapter, which finds the group from the view and not from
            // a position, since a recycled header may show another group.
            view.setOnCheckedChangeListener(this);
            view.setOnClickListener(this);
            
            return view;
        }

        @Override
        public boolean hasStableIds()
        {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition)
        {
            return true;
        }

        @Override
        public void onGroupExpanded(int groupPosition)
        {
            super.onGroupExpanded(groupPosition);
            final ContactGroupCheckable groupCheckable = getGroup(groupPosition);
            
            // Members are fetched only on the first expansion; notifyDataSetChanged then lets
            // getChildrenCount report the new size.
            if(groupCheckable.getContacts() == null)
            {
                loadContactCheckable(groupCheckable);
                notifyDataSetChanged();
            }
        }

        @Override
        public void onClick(View view)
        {
            if(view instanceof ContactListGroupItemView)
            {
                // The header holds the same object that getGroup gave it, so indexOf finds its
                // position, e.g. 2 for the third group by name.
                final int groupPosition = groupsCheckable.indexOf(((ContactListGroupItemView)view).getContactGroup());
                
                // Tapping the header toggles the group, so tapping an open group closes it.
                if(isGroupExpanded(groupPosition))
                {
                    collapseGroup(groupPosition);
                }
                else
                {
                    expandGroup(groupPosition);
                }
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {       
            if(buttonView.getParent() instanceof ContactListGroupItemView)
            {
                // The checkbox sits directly inside the group header, so its parent tells which
                // group it belongs to.
                final ContactGroupCheckable groupCheckable = ((ContactListGroupItemView)buttonView.getParent()).getContactGroup();
                
                groupCheckable.setChecked(isChecked);
                
                // Checking a group loads its members first so every one of them can be checked;
                // unchecking leaves an unloaded group unloaded.
                if(isChecked)
                {
                    loadContactCheckable(groupCheckable);
                }
                
                if(groupCheckable.getContacts() != null)
                {
                    for(ContactCheckable contactCheackable : groupCheckable.getContacts())
                    {
                        contactCheackable.setChecked(isChecked);
                    }

                    // Redraws any open child rows with their new states.
                    notifyDataSetChanged();
                }
            }   
        }
        
        /**
         * Fetches the group's members synchronously on the calling thread, which is the UI thread
         * for both callers. It does nothing if they are already loaded, so repeated expands or
         * checks keep each member's state.
         */
        private void loadContactCheckable(ContactGroupCheckable groupCheckable)
        {
            if(groupCheckable.getContacts() == null)
            {
                final ArrayList<ContactCheckable> contacts = new ArrayList<ContactCheckable>();
                for(Contact contact : App.getContactManager().getContactGroupMembers(groupCheckable.getContactGroup().getId(), null))
                {
                    // The initial state comes from the list passed to populate: a member whose
                    // number is in that list starts checked.
                    contacts.add(new ContactCheckable(contact, checkedNumbers != null && checkedNumbers.contains(contact.getNumber())));
                }
             
                // sort contacts by name
                Collections.sort(contacts, new Comparator<ContactCheckable>()
                {
                    @Override
                    public int compare(ContactCheckable object1, ContactCheckable object2)
                    {
                        // Unlike the group sort, this compare is case-sensitive, so names with
                        // capitals come first, e.g. "Zoe" before "adam".
                        int compare = object1.getContact().getName().compareTo(object2.getContact().getName());
                        // Equal names return 0, so contacts with the same name keep their loaded
                        // order.
                        return compare;
                    }
                });
                
                groupCheckable.setContacts(contacts);
            }
        }
    }

    @Override
    public void applyTheme(MysmsTheme theme)
    {
        // Stored for rows inflated later; rows already on screen are not restyled here.
        this.theme = theme;
        theme.applyStyle(this, android.R.attr.listViewStyle, R.styleable.listView);
    }
}
