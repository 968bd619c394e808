/*
 * Lists the members of a group chat. populate stores the member numbers, and reload turns them
 * into contacts, sorts them by name and hands FRIEND items to the inner adapter, which renders
 * each with a FriendsListItemView. Tapping a member opens SplashActivity on that member's
 * conversation thread and closes the current screen. setContext must be given an Activity before
 * populate or a click, since both cast it to Activity. The adapter exists only after
 * onFinishInflate.
 */
package com.zenmevia.android.lib.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.SplashActivity;
import com.zenmevia.android.lib.contact.Contact;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.messaging.MessageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 
 * This list shows the members of a group chat
 * 
 */
public class GroupMemberListView extends ListView implements AdapterView.OnItemClickListener {

  private static Logger         logger       = Logger.getLogger(GroupMemberListView.class);

  private FriendsAdapter        adapter;
  /**
   * Read once by the adapter when onFinishInflate creates it, so later changes are not seen by
   * that adapter.
   */
  private boolean               avatarsEnabled = true;
  private long[]                groupMember;
  private Context               context;

  public GroupMemberListView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  
  public boolean getAvatarsEnabled() {
    return avatarsEnabled;
  }

  @Override
  public void onFinishInflate() {
    super.onFinishInflate();
    
    adapter = new FriendsAdapter();
    setAdapter(adapter);
    setOnItemClickListener(this);
  }
  
  /**
   * Only FRIEND rows with a contact react. The thread id is resolved from the contact's number as
   * a one-element address list. The activity starts in a new task that clears the old one, and
   * then the current activity finishes.
   */
  @Override
  public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
    FriendsListView.FriendsListItem item = (FriendsListView.FriendsListItem) getItemAtPosition(position);
    if (item.getType() == FriendsListView.FriendsListItem.Type.FRIEND && item.getContact() != null) {
      Contact contact = item.getContact();

      Intent intent = new Intent(context, SplashActivity.class);
      intent.putExtra("threadId", MessageManager.getThreadIdFromCanonicalAddresses(context, new String[] { contact.getNumber() }));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      context.startActivity(intent);
      
      ((Activity)context).finish();
    }
  }
  
  /**
   * An empty array shows a toast and finishes the hosting activity instead of showing an empty
   * list. Otherwise the array is kept for later reload calls.
   */
  public void populate(long[] groupMember) {
    if(groupMember.length < 1) {
      Toast.makeText(context, getResources().getString(R.string.info_group_no_members) , Toast.LENGTH_SHORT).show();
      ((Activity)context).finish();
    } else {
      this.groupMember = groupMember;
      reload();
    }
  }

  public void reload() {
    List<FriendsListView.FriendsListItem> items = new ArrayList<FriendsListView.FriendsListItem>();

    // build contact list
    List<Contact> contacts = new ArrayList<Contact>();
    
    // Zero entries are skipped. The rest are normalized before the contact lookup.
    for(long member : groupMember) {
      if(member != 0) {
        contacts.add(App.getContactManager().getContact(I18n.normalizeMsisdn(member), true));
      }
    }

    // sort contacts by name
    try {
      // Names are compared upper-cased, so the order ignores case. If sorting throws
      // ArrayIndexOutOfBoundsException, the contacts keep their array order and only a debug line
      // is logged.
      Collections.sort(contacts, new Comparator<Contact>() {
        @Override
        public int compare(Contact c1, Contact c2) {
          return c1.getName().toUpperCase().compareTo(c2.getName().toUpperCase());
        }
      });
    } catch (ArrayIndexOutOfBoundsException e) {
      if (logger.isDebugEnabled()) {
        logger.debug("failed to sort contacts");
      }
    }

    // convert contacts in list items
    for (Contact groupMember : contacts) {
      FriendsListView.FriendsListItem item = new FriendsListView.FriendsListItem();
      item.setType(FriendsListView.FriendsListItem.Type.FRIEND);
      item.setContact(groupMember);
      items.add(item);
    }

    adapter.setItems(items);
  }
  
  public void setAvatarsEnabled(boolean enabled) {
    avatarsEnabled = enabled;
  }
  
  public void setContext(Context context) {
    this.context = context;
  }
  
  /**
   * Serves FRIEND items. Item ids are contact ids, or -1 for items without a contact, and those
   * items are reported as disabled.
   */
  private class FriendsAdapter extends BaseAdapter {

    private List<FriendsListView.FriendsListItem> items;
    private boolean               avatarsEnabled;

    public FriendsAdapter() {
      this.avatarsEnabled = GroupMemberListView.this.getAvatarsEnabled();
      this.setItems(new ArrayList<FriendsListView.FriendsListItem>());
    }

    @Override
    public int getCount() {
      return items.size();
    }
    
    @Override
    public FriendsListView.FriendsListItem getItem(int position) {
      return items.get(position);
    }
    
    @Override
    public long getItemId(int position) {
      FriendsListView.FriendsListItem item = getItem(position);
      if (item.getContact() != null) {
        return item.getContact().getId();
      } else {
        return -1;
      }
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Only FRIEND items are bound. A recycled row is reused when it already is a
      // FriendsListItemView; otherwise a new one is inflated. Other item types get convertView
      // back unchanged.
      FriendsListView.FriendsListItem item = getItem(position);
      Contact contact= item.getContact();

      if (item.getType() == FriendsListView.FriendsListItem.Type.FRIEND) {
        // favorite list
        if (convertView == null || !(convertView instanceof FriendsListItemView)) {
          LayoutInflater inflater = LayoutInflater.from(getContext());
          convertView = (FriendsListItemView) inflater.inflate(R.layout.friends_list_item_view, parent, false);
        }
        ((FriendsListItemView) convertView).setContact(contact);
      }

      return convertView;
    }
    
    @Override
    public boolean isEnabled(int position) {
      FriendsListView.FriendsListItem item = getItem(position);
      return item.getContact()!=null;
    }

    public void setItems(List<FriendsListView.FriendsListItem> items) {
      // While a text filter is active, the current filter text is reapplied and the passed list is
      // not stored. Otherwise the list replaces the items and observers are notified.
      if (isTextFilterEnabled()) {
        setFilterText(getTextFilter().toString());
      } else {
        this.items = items;
        notifyDataSetChanged();
      }
    }
    
  }
  
}
