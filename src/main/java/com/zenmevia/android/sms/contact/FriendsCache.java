/*
 * Keeps a process-wide list of normalized numbers marked available in the routing provider. The
 * list is loaded once on first access and then changed in memory alongside provider writes. The
 * welcome sender's pseudo-address is added after loading, so it counts as a friend and
 * getFriendList sorts it last. setFriendAvailable updates both the list and the provider and, by
 * default, broadcasts INTENT_FRIENDLIST_UPDATED so listeners can refresh.
 */
package com.zenmevia.android.sms.contact;

import android.content.Intent;
import android.database.Cursor;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.i18n.I18n;
import com.zenmevia.android.sms.provider.RoutingProvider;
import com.zenmevia.android.sms.util.RoutingUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FriendsCache {

  private static List<String> friendList = new ArrayList<String>();

  private static boolean initialized = false;

  /**
   * Only this accessor is synchronized; the first caller runs initialize, and every caller gets
   * the same mutable list.
   */
  private static synchronized List<String> getFriends() {
    if (!initialized) initialize();
    return friendList;
  }

  public static boolean isFriendAvailable(String msisdn) {
    if (msisdn == null) return false;
    List<String> availableFriends = getFriends();
    // Matches only when a stored entry equals the normalized form of the given number.
    return availableFriends.contains(I18n.normalizeMsisdn(msisdn));

  }

  /**
   * Reads every routing row with a2a_available=1 and skips repeated addresses; a null cursor
   * leaves only the welcome address. Because initialized is never reset, the provider is not read
   * again.
   */
  private static void initialize() {
    Cursor c = App
        .getContext()
        .getContentResolver()
        .query(RoutingProvider.ContactRouting.CONTENT_URI,
            RoutingProvider.ContactRouting.PROJECTION,
            "a2a_available=1", null, null);
    if (c != null) {
      while (c.moveToNext()) {
        String msisdn = c.getString(c
            .getColumnIndexOrThrow("address"));
        if (!friendList.contains(msisdn)) {
          friendList.add(msisdn);
        }
      }
      c.close();
    }
    friendList.add(ContactManager.MYSMS_CONTACT_ADDRESS);
    initialized = true;
  }

  // Get all friends contacts
  public static List<Contact> getFriendList() {
    List<Contact> ret = new ArrayList<Contact>();

    ContactManager cm = App.getContactManager();
    for (String msisdn : getFriends()) {
      // Each friend is resolved through the shared ContactManager cache, so unknown numbers come
      // back as placeholders named by their number rather than null.
      Contact c = cm.getContact(msisdn, false);
      ret.add(c);
    }

    // The welcome contact sorts last. Everything else sorts case-insensitively by name, then by
    // number. Contacts without a name sort after named ones, and null entries sort at the very end.
    Collections.sort(ret, new Comparator<Contact>() {
      @Override
      public int compare(Contact lhs, Contact rhs) {
        if (lhs == rhs) return 0;
        if (lhs == null) return 1;
        if (rhs == null) return -1;
        boolean isWelcomeLeft = ContactManager.MYSMS_CONTACT_ADDRESS
            .equals(lhs.getNumber());
        boolean isWelcomeRight = ContactManager.MYSMS_CONTACT_ADDRESS
            .equals(rhs.getNumber());

        if (isWelcomeLeft) return 1;
        if (isWelcomeRight) return -1;

        if (lhs.getName() == null || rhs.getName() == null) {
          if (lhs.getName() != null) return -1;
          if (rhs.getName() != null) return 1;
          return 0;
        }

        int r = lhs.getName().toLowerCase()
            .compareTo(rhs.getName().toLowerCase());
        // Equal names fall back to number order; for example, two "Anna" entries with 111 and 222
        // keep 111 first.
        if (r == 0 && lhs.getNumber() != null) r = lhs.getNumber().compareTo(
            rhs.getNumber());
        return r;
      }
    });

    return ret;
  }

  public static int getFriendCount() {
    return getFriends().size();
  }

  public static boolean setFriendAvailable(String msisdn, boolean available) {
    return setFriendAvailable(msisdn, available, true);
  }

  /**
   * Returns the result from RoutingUtil, while the in-memory list changes even when that result is
   * false. A null number changes nothing and returns false.
   */
  public static boolean setFriendAvailable(String msisdn, boolean available,
      boolean sendBroadcast) {
    if (msisdn != null) {
      List<String> availableFriends = getFriends();
      // Normalized before both the list change and the provider write, so entries added here share
      // one format.
      msisdn = I18n.normalizeMsisdn(msisdn);
      if (available) {
        if (!availableFriends.contains(msisdn)) {
          availableFriends.add(msisdn);
        }
      } else {
        availableFriends.remove(msisdn);
      }
      boolean updated = RoutingUtil.setA2aAvailable(App.getContext(), msisdn,
          available);
      if (sendBroadcast) {
        // Sent as an ordered broadcast with no required permission, whether or not the provider
        // write changed anything.
        App.getContext().sendOrderedBroadcast(
            new Intent(INTENT_FRIENDLIST_UPDATED), null);
      }
      return updated;
    } else {
      return false;
    }
  }

  public static final String INTENT_FRIENDLIST_UPDATED = "com.zenmevia.android.sms.INTENT_FRIENDLIST_UPDATED";
}
