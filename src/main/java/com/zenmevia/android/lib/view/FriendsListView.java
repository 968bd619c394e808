package com.zenmevia.android.sms.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.contact.Contact;
import com.zenmevia.android.sms.contact.ContactManager;
import com.zenmevia.android.sms.contact.FriendsCache;
import com.zenmevia.android.sms.contact.PhoneContact;
import com.zenmevia.android.sms.dialog.InviteFriendDialog;
import com.zenmevia.android.sms.i18n.I18n;
import com.zenmevia.android.sms.messaging.Conversation;
import com.zenmevia.android.sms.messaging.MessageManager;
import com.zenmevia.android.sms.theme.MysmsTheme;
import com.zenmevia.android.sms.theme.Themeable;
import com.zenmevia.android.sms.util.SystemUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Shows mysms friends followed by a separator and the phone contacts that are not friends; avatars
 * load on a background thread and list contents are built on a worker thread.
 */
public class FriendsListView extends ListView implements Themeable, AdapterView.OnItemClickListener {

  public interface AvatarView {
    public void updateAvatar();
  }

  private static class FriendsListItem {

    public enum Type {
      NO_FRIENDS,
      FRIEND,
      SEPARATOR,
      CONTACT,
    }

    private Type type;
    private Contact contact;
    private PhoneContact phoneContact;
  }

  private static class Data {
    private AvatarView view;
    private Contact contact;
  }

  /**
   * Runs on the avatar thread's looper, so the blocking avatar load stays off the UI thread; the
   * view update is posted back through the UI handler.
   */
  private static class AvatarHandler extends Handler {

    private Handler handler;

    public AvatarHandler(Handler handler, Looper looper) {
      super(looper);

      this.handler = handler;
    }

    @Override
    public void handleMessage(Message msg) {
      final Data data = (Data) msg.obj;

      App.getContactManager().loadAvatar(data.contact);

      handler.post(new Runnable() {
        public void run() {
          // The row may have been recycled for another contact by now; updateAvatar is called on
          // whatever view was captured.
          data.view.updateAvatar();
        }
      });
    }
  }

  private class FriendsAdapter extends BaseAdapter implements Filterable {

    private List<FriendsListItem> items;
    private List<FriendsListItem> allItems;
    private ContactFilter filter = new ContactFilter();

    private class ContactFilter extends Filter {

      @Override
      protected FilterResults performFiltering(CharSequence constraint) {
        // Exactly one of filter and patternName is set for a non-empty constraint; both stay null
        // for an empty one, which lets every item through.
        String filter = null;
        Pattern patternName = null;

        if (constraint != null && constraint.length() > 0) {
          // Text accepted as a number is matched as a normalized substring of each contact's
          // number; anything else is matched against names.
          if (I18n.isMsisdnAllowed(constraint.toString())) {
            filter = I18n.normalizeMsisdn(constraint.toString());
          } else {
            // The word boundary makes "an" match "Anna Smith" and "Smith Anne" but not "Joan"; the
            // constraint is not quoted, so regex characters in it are interpreted.
            patternName = Pattern.compile("\\b" + constraint.toString().trim(), Pattern.CASE_INSENSITIVE);
          }
        } else {
          // An empty constraint turns text filtering off, so the next setItems shows the full list
          // instead of refiltering.
          setTextFilterEnabled(false);
        }

        FilterResults results = new FilterResults();
        ArrayList<FriendsListItem> items = new ArrayList<FriendsListItem>();

        // Runs on the filter's worker thread; the lock guards the loop against concurrent changes
        // only when the writer holds the same lock.
        synchronized (allItems) {
          for (FriendsListItem item : allItems) {
            // Items without a contact (the no-friends row and the separator) always survive
            // filtering so the section layout stays intact.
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
        // Runs on the UI thread, so items is only swapped there.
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

    public boolean isEnabled(int position) {
      // Rows without a contact cannot be clicked.
      return getItem(position).contact != null;
    }

    @Override
    public FriendsListItem getItem(int position) {
      return items.get(position);
    }

    @Override
    public long getItemId(int position) {
      FriendsListItem item = getItem(position);

      return item.contact != null ? item.contact.getId() : -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      FriendsListItem item = getItem(position);
      Contact contact = item.contact;
      View view = null;

      // The no-friends and separator rows reuse single inflated views rather than convertView.
      if (item.type == FriendsListItem.Type.NO_FRIENDS) {
        if (theme != null) {
          noFriendsView.applyTheme(theme);
        }

        view = noFriendsView;
      } else
        if (item.type == FriendsListItem.Type.SEPARATOR) {
          if (theme != null) {
            separatorView.applyTheme(theme);
          }

          view = separatorView;
        } else {
          if (item.type == FriendsListItem.Type.FRIEND) {
            // Inflates fresh when the recycled view is of another row type, because friend and
            // non-friend rows use different layouts.
            if (convertView == null || !(convertView instanceof FriendsListItemView)) {
              convertView = LayoutInflater.from(getContext()).inflate(R.layout.friends_list_item_view, parent, false);

              if (theme != null) {
                ((FriendsListItemView) convertView).applyTheme(theme);
              }
            }

            FriendsListItemView itemView = (FriendsListItemView) convertView;

            itemView.setAvatarEnabled(avatarsEnabled);
            itemView.setContact(contact);
            itemView.applyTheme(theme);
          }

          if (item.type == FriendsListItem.Type.CONTACT) {
            if (convertView == null || !(convertView instanceof FriendsListNonFriendItemView)) {
              convertView = LayoutInflater.from(getContext()).inflate(R.layout.friends_list_non_friend_item_view, parent, false);

              if (theme != null) {
                ((FriendsListNonFriendItemView) convertView).applyTheme(theme);
              }
            }

            FriendsListNonFriendItemView nonFriendView = (FriendsListNonFriendItemView) convertView;

            nonFriendView.setAvatarEnabled(avatarsEnabled);
            nonFriendView.setContact(contact);
            nonFriendView.applyTheme(theme);
          }

          // Shows whatever avatar is cached, then queues the load; rows whose contact already has
          // an avatar loaded queue nothing.
          if (convertView instanceof AvatarView && avatarsEnabled && contact != null && !contact.isAvatarLoaded()) {
            AvatarView avatarView = (AvatarView) convertView;

            avatarView.updateAvatar();

            Data data = new Data();

            data.view = avatarView;
            data.contact = contact;

            Message msg = avatarHandler.obtainMessage();

            msg.obj = data;

            avatarHandler.sendMessage(msg);
          }

          view = convertView;
        }

      return view;
    }

    /**
     * allItems is always replaced; when a text filter is active, the new list is refiltered with
     * the current text instead of being shown directly.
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
  private Handler handler;
  private FriendsListNoFriendsView noFriendsView;
  private FriendsListContactSeparatorView separatorView;
  private Thread workerThread;
  private AvatarHandler avatarHandler;
  private boolean avatarsEnabled;
  private MysmsTheme theme;

  public FriendsListView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public FriendsListView(Context context) {
    super(context);
  }

  @Override
  public void onFinishInflate() {
    super.onFinishInflate();

    // The adapter and the helper views are created here, so applyTheme and reload must not run
    // before inflation finishes.
    adapter = new FriendsAdapter();

    setAdapter(adapter);

    // This thread is started here and is not stopped anywhere in this class.
    HandlerThread thread = new HandlerThread("AvatarHandlerThread", Process.THREAD_PRIORITY_BACKGROUND);

    thread.start();

    // Created on the UI thread, so it posts results back there.
    handler = new Handler();
    avatarHandler = new AvatarHandler(handler, thread.getLooper());

    setOnItemClickListener(this);

    noFriendsView = (FriendsListNoFriendsView) LayoutInflater.from(getContext()).inflate(R.layout.friends_list_no_friends_view, this, false);
    separatorView = (FriendsListContactSeparatorView) LayoutInflater.from(getContext()).inflate(R.layout.friends_list_contact_separator_view, this, false);
  }

  /**
   * Reloads only when at least one friend is cached.
   */
  public void updateInfo() {
    int friendsCount = FriendsCache.getFriendCount();

    if (friendsCount > 0) {
      reload();
    }
  }

  public void reload() {
    // A reload requested while the previous worker thread is still running is ignored.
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

            // A list holding only the "mysms" entry still counts as having no friends, so the
            // no-friends row is added.
            if (!hasFriend && !"mysms".equals(c.getNumber())) {
              hasFriend = true;
            }
          }

          if (!hasFriend) {
            FriendsListItem item = new FriendsListItem();

            item.type = FriendsListItem.Type.NO_FRIENDS;

            items.add(item);
          }

          // Each published list is a snapshot copy, because the worker keeps appending to items
          // after the first post.
          final List<FriendsListItem> friendItems = new ArrayList<FriendsListItem>(items);

          // Friends are shown first, so the list appears before the slower phone contact scan
          // finishes.
          handler.post(new Runnable() {
            public void run() {
              adapter.setItems(friendItems);
              setProgressBarVisibility(false);
            }
          });

          FriendsListItem item = new FriendsListItem();

          item.type = FriendsListItem.Type.SEPARATOR;

          items.add(item);
          // getNonFriends is called on this worker thread.
          items.addAll(getNonFriends(friends));

          final List<FriendsListItem> withNonFriends = new ArrayList<FriendsListItem>(items);

          handler.post(new Runnable() {
            public void run() {
              adapter.setItems(withNonFriends);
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
    if (getContext() instanceof Activity) {
      ((Activity) getContext()).setProgressBarIndeterminateVisibility(visible);
    }
  }

  private List<FriendsListItem> getNonFriends(List<Contact> friends) {
    List<FriendsListItem> items = new ArrayList<FriendsListItem>();
    final List<Conversation> conversations = MessageManager.getConversationList(getContext(), true);

    List<PhoneContact> phoneContacts = ContactManager.getPhoneContacts(getContext());

    // remove friends first
    for (int i = 0; i < phoneContacts.size(); ++i) {
      for (Contact friend : friends) {
        if (friend.getId() == phoneContacts.get(i).getId()) {
          phoneContacts.remove(i--);

          break;
        }
      }
    }

    // check validity
    for (int i = 0; i < phoneContacts.size(); ++i) {
      List<Contact> contacts = phoneContacts.get(i).getContacts();

      for (int j = 0; j < contacts.size(); ++j) {
        String msisdn = contacts.get(j).getNumber();

        // Numbers that are null or not valid after normalization are dropped from the contact in
        // place; a contact with no numbers left is removed.
        if (msisdn == null || !I18n.isMsisdnValid(I18n.normalizeMsisdn(msisdn))) {
          contacts.remove(j--);
        }
      }

      if (contacts.size() == 0) {
        phoneContacts.remove(i--);
      }
    }

    // Sorts by most recent conversation with the contact, newest first; contacts with no
    // conversation get date 0 and sort last. Ties are ordered by lowercase name.
    Collections.sort(phoneContacts, new Comparator<PhoneContact>() {
      public int compare(PhoneContact lhs, PhoneContact rhs) {
        long lDate = 0;
        long rDate = 0;

        if (lhs != null && rhs != null) {
          // Scans every conversation on each comparison, so sorting costs comparisons times
          // conversations.
          for (Conversation c : conversations) {
            // latest conversation date per contact
            if (c.getRecipients() != null) {
              for (Contact t : c.getRecipients()) {
                if (t != null) {
                  long id = t.getId();

                  if (id == lhs.getId()) {
                    lDate = Math.max(lDate, c.getDate());
                  }

                  if (id == rhs.getId()) {
                    rDate = Math.max(rDate, c.getDate());
                  }
                }
              }
            }
          }

          if (lDate != rDate) {
            return lDate > rDate ? -1 : 1;
          } else
            if (lhs.getName() != null && rhs.getName() != null) {
              return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
            }
        }

        return 0;
      }
    });

    // add phone contacts
    for (PhoneContact contact : phoneContacts) {
      FriendsListItem item = new FriendsListItem();

      item.type = FriendsListItem.Type.CONTACT;
      item.phoneContact = contact;

      // The row shows the first remaining number; the full list is kept in phoneContact for the
      // click dialog.
      if (contact != null && contact.getContacts() != null && contact.getContacts().size() > 0) {
        item.contact = contact.getContacts().get(0);
      }

      items.add(item);
    }

    return items;
  }

  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    FriendsListItem item = (FriendsListItem) getItemAtPosition(position);

    if (item.type == FriendsListItem.Type.FRIEND && item.contact != null) {
      getContext().startActivity(App.getIntentComposeMessage(getContext(), item.contact.getNumber(), null));
    }

    if (item.type == FriendsListItem.Type.CONTACT && item.phoneContact != null) {
      int color;

      if (SystemUtil.supportsActionBar()) {
        color = ((FriendsListNonFriendItemView) view).getTextColor();
      } else {
        // This is a resource ID, not a color value, yet it is masked below like one.
        color = android.R.color.primary_text_light;
      }

      // Keeps the RGB and sets alpha 0x60, for example 0xFF336699 becomes 0x60336699, to dim the
      // number type label.
      color = color & 0xffffff | 0x60000000;

      if (item.phoneContact.getContacts() != null) {
        // One number opens the invite dialog directly; several open a picker first.
        if (item.phoneContact.getContacts().size() == 1) {
          new InviteFriendDialog(getContext(), item.phoneContact.getContacts().get(0)).show();
        } else
          if (item.phoneContact.getContacts().size() > 1) {
            final List<Contact> contacts = item.phoneContact.getContacts();
            SpannableStringBuilder[] msisdns = new SpannableStringBuilder[contacts.size()];

            for (int i = 0; i < contacts.size(); ++i) {
              Contact c = contacts.get(i);
              SpannableStringBuilder text = new SpannableStringBuilder(c.getNumber());
              String type = c.getTypeName();

              if (type != null && type.length() > 0) {
                text.append(" " + type);
                ForegroundColorSpan span = new ForegroundColorSpan(color);
                // Both spans cover only the appended type name, not the number or the space before
                // it.
                text.setSpan(span, text.length() - type.length(), text.length(), 0);

                RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.8f);
                text.setSpan(sizeSpan, text.length() - type.length(), text.length(), 0);
              }

              msisdns[i] = text;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            builder.setTitle(getContext().getString(R.string.friends_invite_sms_title, item.contact.getName()));
            builder.setItems(msisdns, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                new InviteFriendDialog(getContext(), contacts.get(which)).show();
              }
            });

            builder.show();
          }
      }
    }
  }

  public void applyTheme(MysmsTheme theme) {
    this.theme = theme;

    for (int i = 0; i < getChildCount(); ++i) {
      View v = getChildAt(i);

      if (v instanceof Themeable) {
        ((Themeable) v).applyTheme(theme);
      }
    }

    noFriendsView.applyTheme(theme);
    separatorView.applyTheme(theme);
  }
}
