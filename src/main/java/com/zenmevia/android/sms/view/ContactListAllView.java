/*
 * List of all contacts that have a phone number, where a tap toggles a checkmark and the checked
 * numbers can be read back. The first call to populate loads contacts on a background thread and
 * marks those whose numbers were passed in. It appends unmatched numbers as extra checked entries,
 * sorts by name, and then posts to the UI thread to refill the adapter. Later calls only re-apply
 * checks. The loaded flag decides whether getCheckedNumbers reads the loaded entries or the copy
 * saved when loading began. The inner adapter also builds first-letter sections for fast
 * scrolling.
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
import android.widget.SectionIndexer;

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
import java.util.List;

public class ContactListAllView extends ListView implements ContactListView, AdapterView.OnItemClickListener
{
  /**
   * Filled by the loader thread; the adapter shows these entries only after updateContacts copies
   * them in.
   */
  private ArrayList<ContactCheckable> contactsCheckable;
  private boolean loaded;
  private ContactAdapter adapter;
  private MysmsTheme theme;
  private ContactListActivity.AvatarHandler avatarHandler;
  /**
   * Copy of the numbers passed to the first populate, returned by getCheckedNumbers while loading
   * is still running.
   */
  private ArrayList<String> loadedCheckedNumbers;
  
  public ContactListAllView(Context context)
  {
    super(context);
    // No XML inflation happens with this constructor, so the setup in onFinishInflate is run
    // directly.
    onFinishInflate();
  }
  
  public ContactListAllView(Context context , AttributeSet attrs)
  {
    super(context, attrs);
  }
  
  @Override
  public void onFinishInflate ()
  {
    super.onFinishInflate();
  
    contactsCheckable = new ArrayList<ContactCheckable>();
    adapter = new ContactAdapter(getContext(), R.layout.contact_list_item_view);
    
    setFastScrollEnabled(true);
    setAdapter(adapter);
    setOnItemClickListener(this);
  }
  
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    ContactCheckable contactCheckable = adapter.getItem(position);
    
    if(contactCheckable != null)
    {
      contactCheckable.setChecked(!contactCheckable.isChecked());
      // Redraws the rows so the toggled checkbox appears; the entry object itself holds the state.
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
    if(!loaded)
    {
      // Cloned before the loader removes matched numbers from checkedNumbers, so this keeps the
      // full original set.
      loadedCheckedNumbers = checkedNumbers != null ? (ArrayList<String>)checkedNumbers.clone() : null;
      
      if(getContext() instanceof Activity)
      {
        ((Activity)getContext()).setProgressBarIndeterminateVisibility(true);
      }
      
      new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          contactsCheckable.clear();
          App.getContactManager().getContactsWithPhone(false, new EntryListener<Contact>()
          {
            @Override
            public void onEntry(Contact contact)
            {
              ContactCheckable contactCheckable = new ContactCheckable();
              contactCheckable.setContact(contact);
              
              if(checkedNumbers != null && checkedNumbers.contains(contact.getNumber()))
              {
                contactCheckable.setChecked(true);
                // Removing the number leaves only unmatched ones for the loop below. This also
                // alters the caller's list, and a second contact with the same number is checked
                // only if the number was listed twice.
                checkedNumbers.remove(contact.getNumber());
              }
              
              contactsCheckable.add(contactCheckable);
            }
          });
          
          //add remaining checked numbers that were not found among the contacts
          if(checkedNumbers != null)
          {
            for(String number : checkedNumbers)
            {
              ContactCheckable contactCheckable = new ContactCheckable();
              // Entries for numbers not found among the phone contacts are built from getContact
              // and always start checked.
              contactCheckable.setContact(App.getContactManager().getContact(number, false));
              contactCheckable.setChecked(true);
              
              contactsCheckable.add(contactCheckable);
            }
          }
        
          //sort
          try
          {
            Collections.sort(contactsCheckable, new Comparator<ContactCheckable>()
            {
              @Override
              public int compare(ContactCheckable object1, ContactCheckable object2)
              {
                // Orders by name with String.compareTo, which is case-sensitive: for example,
                // 'Zoe' sorts before 'adam'.
                return object1.getContact().getName().compareTo(object2.getContact().getName());
              }
            });
          }
          catch(ArrayIndexOutOfBoundsException boundsException)
          {
          }
          
          // Set before the UI refresh is posted, so from here getCheckedNumbers reads
          // contactsCheckable even while the adapter still shows the old rows.
          loaded = true;
          
          post(new Runnable()
          {
            @Override
            public void run()
            {
              // Adapter changes are made on the UI thread through post.
              adapter.updateContacts();
              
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
      // Once loaded, every entry's check is recomputed from the new numbers, so entries not listed
      // become unchecked; a null list leaves all checks as they are.
      for(ContactCheckable contactCheckable : contactsCheckable)
      {
        contactCheckable.setChecked(checkedNumbers.contains(contactCheckable.getContact().getNumber()));
      }
      
      adapter.notifyDataSetInvalidated();
    }
  }

  @Override
  public ArrayList<String> getCheckedNumbers()
  {
    ArrayList<String> checkedNumbers;
     
    if(!loaded)
    {
      // Before loading finishes this is the saved copy, which is null if populate got null or has
      // not been called yet.
      checkedNumbers = loadedCheckedNumbers;
    }
    else
    {
      checkedNumbers = new ArrayList<String>();
          
      for(ContactCheckable contactCheckable : contactsCheckable)
      {
        if(contactCheckable.isChecked())
        {
          checkedNumbers.add(contactCheckable.getContact().getNumber());
        }
      }
    }
    
    return checkedNumbers;
  }
  
  @Override
  public void setAvatarsEnabled(boolean avatarsEnabled)
  {
    adapter.setAvatarsEnabled(avatarsEnabled);
  }
  
  @Override
  public void applyTheme(MysmsTheme theme)
  {
    this.theme = theme;
    theme.applyStyle(this, android.R.attr.listViewStyle, R.styleable.listView);
  }
  
  /**
   * Holds the rows shown and an index of first letters for the fast-scroll bar.
   */
  private class ContactAdapter extends ArrayAdapter<ContactCheckable> implements SectionIndexer
  {
    private boolean avatarsEnabled;
    private List<String> sections = new ArrayList<String>();
    private List<Integer> sectionIndex = new ArrayList<Integer>();
    
    public ContactAdapter(Context context, int textViewResourceId)
    {
      super(context, textViewResourceId);
    }
    
    public void setAvatarsEnabled(boolean avatarsEnabled)
    {
      this.avatarsEnabled = avatarsEnabled;
    }
    
    public void updateContacts()
    {
      // Rebuilds rows and sections from scratch; because the list is sorted by name, each new
      // initial marks where its section starts.
      clear();
      
      sections.clear();
      sectionIndex.clear();
      
      int i = 0;
      for (ContactCheckable cc : contactsCheckable)
      {
        String index = cc.getContact().getName().substring(0, 1).toUpperCase();
        if(!sections.contains(index))
        {
          sections.add(index);
          // For example, the names Anna, Ben and Bob give sections A, B and sectionIndex 0, 1.
          sectionIndex.add(i);
        }
        add(cc);
        i++;
      }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      ContactCheckable cc = this.getItem(position);
      
      if(convertView == null)
      {
        convertView = (ContactListItemView)LayoutInflater.from(getContext()).inflate(R.layout.contact_list_item_view, parent, false);
        
        // The theme is applied only when a row is first created; recycled rows keep the style they
        // got then.
        if(theme != null)
        {
          ((ContactListItemView)convertView).applyTheme(theme);
        }
      }
      
      ContactListItemView view = (ContactListItemView)convertView;
      view.setAvatarEnabled(avatarsEnabled);
      view.setContactCheckable(cc);
      
      //load avatar if not loaded yet
      if(avatarsEnabled && !cc.getContact().isAvatarLoaded())
      {
        // Shows the row's current avatar state first, then asks the handler, if one is set, to
        // load the contact's avatar.
        view.updateAvatar();
        
        if(avatarHandler != null)
        {
          avatarHandler.loadAvatar(view, cc.getContact());
        }
      }
      
      return convertView;
    }
    
    @Override
    public int getPositionForSection(int section)
    {
      // Out-of-range sections map to the top of the list.
      return section >= sectionIndex.size() ? 0 : sectionIndex.get(section);
    }
    
    @Override
    public int getSectionForPosition(int position)
    {
      ContactCheckable cc = this.getItem(position);
      String index = cc.getContact().getName().substring(0, 1).toUpperCase();
      // Recomputes the row's initial the same way updateContacts does and looks up its section.
      return sections.indexOf(index);
    }
    
    @Override
    public Object[] getSections()
    {
      String[] sectionArray = new String[sections.size()];  
      return sections.toArray(sectionArray);
    }
  }
}
