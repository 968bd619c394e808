/*
 * Builds friend rows from FriendsCache on a worker thread and hands them to the adapter through a
 * Handler, so the adapter is only changed on the thread that inflated the view. The adapter keeps
 * the full row list and the shown list. Its filter narrows the full list either by phone number or
 * by a word prefix of the name, and a reload re-applies any active text filter. onFinishInflate
 * must run before reload, updateInfo or update, because it creates the adapter and handler.
 * Tapping a friend row opens message composition for that contact's number.
 */
package com.zenmevia.android.lib.view;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.contact.Contact;
import com.zenmevia.android.lib.contact.FriendsCache;
import com.zenmevia.android.lib.i18n.I18n;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Shows mysms friends, or a no-friends row when there are none; each row loads its avatar and
 * the list contents are built on a worker thread.
 */
public class FriendsListView extends ListView implements AdapterView.OnItemClickListener {

  /**
   * Row model: a FRIEND row carries a contact, while the NO_FRIENDS row leaves contact null, and
   * the filter, isEnabled and getItemId all rely on that null.
   */
  public static class FriendsListItem {

    public enum Type {
      NO_FRIENDS,
      FRIEND,
    }

    private Type type;
    private Contact contact;

    public Type getType() {
      return type;
    }

    public void setType(Type type) {
      this.type = type;
    }

    public Contact getContact() {
      return contact;
    }

    public void setContact(Contact contact) {
      this.contact = contact;
    }
  }

  /**
   * allItems is the source list; items is what the list shows, either allItems itself or the
   * filter's last result.
   */
  private class FriendsAdapter extends BaseAdapter implements Filterable {

    private List<FriendsListItem> items;
    private List<FriendsListItem> allItems;
    private ContactFilter filter = new ContactFilter();

    private class ContactFilter extends Filter {

      @Override
      protected FilterResults performFiltering(CharSequence constraint) {
        // At most one of these is set: filter for number mode, patternName for name mode; both
        // null means every row passes.
        String filter = null;
        Pattern patternName = null;

        // A constraint that I18n accepts as a phone number is matched against normalized numbers,
        // anything else against names; a null or empty constraint turns text filtering off.
        if (constraint != null && constraint.length() > 0) {
          if (I18n.isMsisdnAllowed(constraint.toString())) {
            filter = I18n.normalizeMsisdn(constraint.toString());
          } else {
            // The word boundary makes "an" match "Anna Smith" and "Smith Anne" but not "Joan"; the
            // constraint is quoted, so regex characters in it are matched literally.
            patternName = Pattern.compile("\\b" + Pattern.quote(constraint.toString().trim()), Pattern.CASE_INSENSITIVE);
          }
        } else {
          setTextFilterEnabled(false);
        }

        FilterResults results = new FilterResults();
        ArrayList<FriendsListItem> items = new ArrayList<FriendsListItem>();

        synchronized (allItems) {
          for (FriendsListItem item : allItems) {
            // Rows without a contact always pass, so the no-friends row stays visible under any
            // filter.
            if (item.contact == null || filter == null && patternName == null) {
              items.add(item);
            } else {
              if (patternName != null && item.contact.getName() != null && patternName.matcher(item.contact.getName()).find()) {
                items.add(item);
              } else if (patternName == null && item.contact.getNumber() != null && I18n.normalizeMsisdn(item.contact.getNumber()).contains(filter)) {
                items.add(item);
              }
            }
          }
        }

        results.values = items;
        results.count = items.size();

        return results;
      }

      @SuppressWarnings("unchecked")
      @Override
      protected void publishResults(CharSequence constraint, FilterResults results) {
        // Only the shown list is replaced; allItems stays whole, so a shorter or cleared
        // constraint can bring rows back.
        FriendsAdapter.this.items = (ArrayList<FriendsListItem>) results.values;

        notifyDataSetChanged();
      }
    }

    public FriendsAdapter() {
      setItems(new ArrayList<FriendsListItem>());
    }

    @Override
    public int getCount() {
      return items.size();
    }

    /**
     * The no-friends row has no contact and so cannot be selected or clicked.
     */
    public boolean isEnabled(int position) {
      return getItem(position).contact != null;
    }

    @Override
    public FriendsListItem getItem(int position) {
      return items.get(position);
    }

    @Override
    public long getItemId(int position) {
      FriendsListItem item = getItem(position);

      // -1 marks the no-friends row, which has no contact id.
      return item.contact != null ? item.contact.getId() : -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      FriendsListItem item = getItem(position);
      Contact contact = item.contact;
      View view = null;

      // The no-friends row reuses a single inflated view rather than convertView.
      if (item.type == FriendsListItem.Type.NO_FRIENDS) {
        // noFriendsView is inflated once in onFinishInflate and returned for every no-friends
        // position.
        view = noFriendsView;
      } else {
          if (item.type == FriendsListItem.Type.FRIEND) {
            // Inflates fresh when the recycled view is the no-friends row.
            if (convertView == null || !(convertView instanceof FriendsListItemView)) {
              convertView = LayoutInflater.from(getContext()).inflate(R.layout.friends_list_item_view, parent, false);
            }

            FriendsListItemView itemView = (FriendsListItemView) convertView;

            itemView.setContact(contact);
          }

          view = convertView;
        }

      return view;
    }

    /**
     * With an active text filter, re-running it with the current text shows the new rows already
     * narrowed; items is then set later by publishResults, not here.
     */
    public void setItems(List<FriendsListItem> items) {
      allItems = items;

      if (isTextFilterEnabled()) {
        setFilterText(getTextFilter().toString());
      } else {
        this.items = items;

        notifyDataSetChanged();
      }
    }

    @Override
    public Filter getFilter() {
      return filter;
    }
  }

  private FriendsAdapter adapter;
  /**
   * Created in onFinishInflate; reload posts its results through it so setItems runs on that
   * thread.
   */
  private Handler handler;
  private View noFriendsView;
  /**
   * The running load, if any, checked so that only one load runs at a time.
   */
  private Thread workerThread;
  private boolean avatarsEnabled;

  public FriendsListView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public FriendsListView(Context context) {
    super(context);
  }

  @Override
  public void onFinishInflate() {
    super.onFinishInflate();

    // The adapter and the helper view are created here, so reload must not run
    // before inflation finishes.
    adapter = new FriendsAdapter();

    setAdapter(adapter);

    handler = new Handler();

    setOnItemClickListener(this);

    noFriendsView = LayoutInflater.from(getContext()).inflate(R.layout.friends_list_no_friends_view, this, false);
  }

  public void updateInfo() {
    // With zero friends no reload starts, so the list keeps whatever rows it had.
    int friendsCount = FriendsCache.getFriendCount();

    if (friendsCount > 0) {
      reload();
    }
  }

  public void reload() {
    // A reload requested while a load is still running is dropped, not queued.
    if (workerThread == null || !workerThread.isAlive()) {
      setProgressBarVisibility(true);

      workerThread = new Thread(new Runnable() {
        public void run() {
          List<FriendsListItem> items = new ArrayList<FriendsListItem>();
          List<Contact> friends = FriendsCache.getFriendList();
          boolean hasFriend = false;

          for (Contact c : friends) {
            FriendsListItem item = new FriendsListItem();

            item.type = FriendsListItem.Type.FRIEND;
            item.contact = c;

            items.add(item);

            // Any contact whose number is not "mysms" counts as a real friend: a cache holding
            // only the "mysms" contact yields that row plus a NO_FRIENDS row, and an empty cache
            // yields only the NO_FRIENDS row.
            if (!hasFriend && !"mysms".equals(c.getNumber())) {
              hasFriend = true;
            }
          }

          if (!hasFriend) {
            FriendsListItem item = new FriendsListItem();

            item.type = FriendsListItem.Type.NO_FRIENDS;

            items.add(item);
          }

          // The copy is what crosses to the UI thread through the posted runnable.
          final List<FriendsListItem> friendItems = new ArrayList<FriendsListItem>(items);

          handler.post(new Runnable() {
            public void run() {
              adapter.setItems(friendItems);
              // Hides the indicator shown at the start of reload once the adapter holds the new
              // rows.
              setProgressBarVisibility(false);
            }
          });
        }
      });

      workerThread.start();
    }
  }

  public void update() {
    adapter.notifyDataSetChanged();
  }

  public boolean getAvatarsEnabled() {
    return avatarsEnabled;
  }

  public void setAvatarsEnabled(boolean avatarsEnabled) {
    this.avatarsEnabled = avatarsEnabled;
  }

  private void setProgressBarVisibility(boolean visible) {
    // Only an Activity context can show the indeterminate progress indicator; with any other
    // context nothing is shown.
    if (getContext() instanceof Activity) {
      ((Activity) getContext()).setProgressBarIndeterminateVisibility(visible);
    }
  }

  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Resolved through the ListView, so the position refers to the shown, possibly filtered, rows.
    FriendsListItem item = (FriendsListItem) getItemAtPosition(position);

    if (item.type == FriendsListItem.Type.FRIEND && item.contact != null) {
      getContext().startActivity(App.getIntentComposeMessage(getContext(), item.contact.getNumber(), null));
    }
  }

}
