/*
 * Keeps a process-wide, lazily loaded list of addresses that are available for app-to-app routing,
 * plus the echo contact's address. The first read through getFriends loads the list from the
 * routing content provider. After that, setFriendAvailable changes the list in memory, writes the
 * flag back through RoutingUtil and can broadcast an update to this app's package. Loading and
 * list changes hold the class lock. When SIM_ONLY is set, nothing is loaded and isFriendAvailable
 * returns false.
 */
package com.zenmevia.android.lib.contact;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.messaging.RoutingButtonListener;
import com.zenmevia.android.lib.provider.RoutingProvider;
import com.zenmevia.android.lib.util.GroupsUtil;
import com.zenmevia.android.lib.util.RoutingUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FriendsCache {

    /**
     * Set after initialize runs, even in SIM-only mode where the list stays empty; getFriends
     * checks it so loading happens on first use only.
     */
    private static boolean initialized = false;

    /**
     * Entries are compared by exact string equality. isFriendAvailable and setFriendAvailable
     * normalize their argument with I18n.normalizeMsisdn before touching the list.
     */
    private static List<String> friendList = new ArrayList<String>();

    /**
     * Calling this loads the list if it has not been loaded yet.
     */
    public static int getFriendCount() {
        return getFriends().size();
    }

    /**
     * Copies the addresses under the lock, then resolves each one to a Contact outside it, so
     * contact lookups do not hold the lock. The result is a new sorted list whose entries may be
     * null, which the comparator allows for.
     */
    public static List<Contact> getFriendList() {
        List<Contact> friendContacts = new ArrayList<Contact>();
        ContactManager contactManager = App.getContactManager();
        List<String> friends;
        synchronized (FriendsCache.class) {
            // Iterating a copy keeps a concurrent setFriendAvailable from changing the list during
            // the loop.
            friends = new ArrayList<String>(getFriends());
        }
        for (String friend : friends) {
            friendContacts.add(contactManager.getContact(friend, false));
        }

        // Sorts the echo contact last, then by case-insensitive name, then by number. Contacts that
        // are null or have no name sort after all named contacts and compare as equal among themselves.
        Collections.sort(friendContacts, new Comparator<Contact>() {
            @Override
            public int compare(Contact contact1, Contact contact2) {
                if (contact1 == null || contact1.getName() == null) {
                    return (contact2 == null || contact2.getName() == null) ? 0 : 1;
                }
                if (contact2 == null || contact2.getName() == null) {
                    return -1;
                }
                if (ContactManager.ECHO_CONTACT_ADDRESS.equals(contact1.getNumber())) {
                    return 1;
                } else if (ContactManager.ECHO_CONTACT_ADDRESS.equals(contact2.getNumber())) {
                    return -1;
                }
                int diff = contact1.getName().toLowerCase().compareTo(contact2.getName().toLowerCase());
                // Names that differ only in case fall through to number order; e.g. "Anna" and
                // "anna" are ordered by their numbers.
                if (diff == 0 && contact1.getNumber() != null) {
                    diff = contact1.getNumber().compareTo(contact2.getNumber());
                }
                return diff;
            }
        });

        return friendContacts;
    }

    /**
     * Both this method and initialize lock the class, so only one thread can run the load.
     */
    private static synchronized List<String> getFriends() {
        if (!initialized) {
            initialize();
        }
        return friendList;
    }

    /**
     * Public, so a direct call appends rows to the existing list; the echo address
     * is added without a duplicate check.
     */
    public static synchronized void initialize() {
        // In SIM-only mode neither the provider rows nor the echo address are added, so the list
        // stays empty.
        if (!RoutingButtonListener.SIM_ONLY) {
            Cursor cursor = App.getContext().getContentResolver().query(
                    RoutingProvider.ContactRouting.getContentUri(),
                    RoutingProvider.ContactRouting.PROJECTION,
                    "a2a_available=1", 
                    null, null);
            
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String msisdn = cursor.getString(cursor
                            .getColumnIndexOrThrow("address"));
                    // Skips addresses already in the list, whether from earlier rows or from
                    // earlier changes.
                    if (!friendList.contains(msisdn)) {
                        friendList.add(msisdn);
                    }
                }
                cursor.close();
            }
            friendList.add(ContactManager.ECHO_CONTACT_ADDRESS);
        }

        initialized = true;
    }

    /**
     * Group-chat addresses count as available while GroupsUtil still finds their group; the list
     * is not consulted for them. Other addresses are normalized and looked up in the list.
     */
    public static boolean isFriendAvailable(String msisdn) {
        if (RoutingButtonListener.SIM_ONLY) {
            return false;
        }
        
        if (msisdn == null) {
            return false;
        }

        if (App.getContactManager().isAddressGroupChat(msisdn)) {
            return GroupsUtil.getGroup(App.getContext(), App.getContactManager().getGroupId(msisdn)) != null;
        }

        String normalized = I18n.normalizeMsisdn(msisdn);
        synchronized (FriendsCache.class) {
            return getFriends().contains(normalized);
        }
    }

    /**
     * Always sends the update broadcast.
     */
    public static boolean setFriendAvailable(String msisdn, boolean available) {
        return setFriendAvailable(msisdn, available, true);
    }

    /**
     * Updates the in-memory list under the lock first, then persists outside it. The return value
     * is only RoutingUtil's result: the list is changed, and the broadcast sent, even when
     * persisting fails.
     */
    public static boolean setFriendAvailable(String msisdn, boolean available, boolean sendBroadcast) {
        if (msisdn == null) {
            return false;
        }
        String normalizedMsisdn = I18n.normalizeMsisdn(msisdn);
        synchronized (FriendsCache.class) {
            List<String> friendList = getFriends();
            if (available) {
                if (!friendList.contains(normalizedMsisdn)) {
                    friendList.add(normalizedMsisdn);
                }
            } else {
                // Removing an address that is not in the list does nothing.
                friendList.remove(normalizedMsisdn);
            }
        }

        boolean success = RoutingUtil.setA2aAvailable(App.getContext(), normalizedMsisdn, available);
        if (sendBroadcast) {
            Context context = App.getContext();
            Intent intent = new Intent("com.zenmevia.android.lib.INTENT_FRIENDLIST_UPDATED");
            // make the intent explicit
            intent.setPackage(context.getPackageName());
            // Sent as an ordered broadcast with no receiver permission; setPackage keeps delivery
            // within this app's package.
            context.sendOrderedBroadcast(intent, null);
        }
        return success;
    }
}
