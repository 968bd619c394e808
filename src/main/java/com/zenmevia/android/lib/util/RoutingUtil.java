/*
 * Reads and writes per-number routing rows (the chosen carrier, an a2a_available flag and a
 * last_update time) through the routing content provider, addressing each row by the number
 * appended to the provider's address URI. Every writer takes the shared lock and tries an update
 * first, then inserts a new row only when no row matched. The carrier writer can also start a
 * background thread that sends the choice to the server. The two readers return a default (0 or
 * -1) when no row exists.
 */
package com.zenmevia.android.lib.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.contact.Contact;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.messaging.Conversation;
import com.zenmevia.android.lib.messaging.RoutingButtonListener;
import com.zenmevia.android.lib.net.api.UserSmsRoutingThread;
import com.zenmevia.android.lib.provider.RoutingProvider;
import com.zenmevia.android.lib.util.connectors.SmsConnectorOrderDb;

import java.util.ArrayList;
import java.util.List;

public class RoutingUtil {

    /**
     * Lock shared by the three writers. Without it, two threads could both see zero updated rows
     * for one number and both insert.
     */
    private static final Object sync = new Object();

    /**
     * Returns the last_update column of the first row returned for the number's address URI, or 0
     * when there is none. The number is used as given here, not normalized.
     */
    public static long getLastUpdate(Context context, String number) {
        Uri addressUri = RoutingProvider.ContactRouting.getAddressUri().buildUpon().appendEncodedPath(number).build();
        Cursor firstNumberRouting = context.getContentResolver()
                .query(addressUri, RoutingProvider.ContactRouting.PROJECTION, null, null, null);
        long lastUpdate = 0;
        if (firstNumberRouting.moveToNext()) {
            lastUpdate = firstNumberRouting.getLong(firstNumberRouting.getColumnIndex("last_update"));
        }
        firstNumberRouting.close();
        return lastUpdate;
    }

    /**
     * Only the first recipient counts. The loop returns on its first pass, and a conversation with
     * no recipients yields null.
     */
    public static String getMsisdn(Conversation conversation) {
        for (Contact recipient : conversation.getRecipients()) {
            return recipient.getNumber();
        }
        return null;
    }

    /**
     * Keeps recipient order. An empty conversation gives an empty list, never null.
     */
    public static List<String> getNumbers(Conversation conversation) {
        List<String> numbers = new ArrayList<String>();
        for (Contact recipient : conversation.getRecipients()) {
            numbers.add(recipient.getNumber());
        }
        return numbers;
    }

    /**
     * Returns -1 for a null or empty number or when no row exists. Otherwise it returns the
     * carrier column of the first matching row.
     */
    public static int getStoredCarrier(Context context, String number) {
        int stored = -1;

        if (!TextUtils.isEmpty(number)) {
            Uri addressUri = RoutingProvider.ContactRouting.getAddressUri().buildUpon().appendEncodedPath(number).build();
            Cursor firstNumberRouting = context.getContentResolver()
                    .query(addressUri, RoutingProvider.ContactRouting.PROJECTION, null, null, null);
            if (firstNumberRouting.moveToNext()) {
                stored = firstNumberRouting.getInt(firstNumberRouting.getColumnIndex("carrier"));
            }
            firstNumberRouting.close();
        }

        return stored;
    }

    /**
     * Routes on the first recipient's number only and always asks for a server sync.
     */
    public static boolean saveCarrier(Context context, Conversation conversation, int carrier) {
        return saveCarrier(context, getMsisdn(conversation), carrier, true);
    }

    /**
     * Returns false only for a null number or a failed insert. An update that matches at least one
     * row counts as success.
     */
    public static boolean setA2aAvailable(Context context, String number, boolean available) {
        if (number == null) {
            return false;
        }

        number = I18n.normalizeMsisdn(number);
        Uri numberUri = Uri.withAppendedPath(RoutingProvider.ContactRouting.getAddressUri(), number);

        ContentValues values = new ContentValues();
        values.put("a2a_available", available ? 1 : 0);
        values.put("last_update", System.currentTimeMillis());

        synchronized (sync) {
            int updated = context.getContentResolver().update(numberUri, values, null, null);
            if (updated <= 0) {
                // no existing entry
                values.put("address", number);
                // New rows get carrier -1, the same value getStoredCarrier reports when it finds
                // no row, so reading it back means "no carrier chosen".
                values.put("carrier", -1);
                Uri newUri = context.getContentResolver()
                        .insert(RoutingProvider.ContactRouting.getContentUri(), values);
                return (newUri != null);
            }
        }
        return true;
    }

    /**
     * Only changes rows that already exist and never inserts, so a number with no row still has
     * none afterwards.
     */
    public static void setLastUpdate(Context context, String number, long timestamp) {
        if (number != null) {
            number = I18n.normalizeMsisdn(number);
            Uri numberUri = Uri.withAppendedPath(RoutingProvider.ContactRouting.getAddressUri(), number);

            ContentValues values = new ContentValues();
            values.put("last_update", timestamp);

            synchronized (sync) {
                context.getContentResolver().update(numberUri, values, null, null);
            }
        }
    }

    /**
     * Returns false when manual selection is disabled or the number is null. Otherwise the result
     * says whether the local update or insert succeeded.
     */
    public static boolean saveCarrier(Context context, String number, int carrier, boolean addToServer) {
        if (RoutingButtonListener.DISABLE_MANUAL_SELECTION) {
            return false;
        }

        boolean success = false;

        if (number != null) {
            number = I18n.normalizeMsisdn(number);
            Uri numberUri = Uri.withAppendedPath(RoutingProvider.ContactRouting.getAddressUri(), number);

            // The MMS variant is stored as the plain mobile carrier id, so both selections read
            // back as one value.
            if (carrier == SmsConnectorOrderDb.StaticConnector.MOBILE_CARRIER_MMS.carrierId) {
                carrier = SmsConnectorOrderDb.StaticConnector.MOBILE_CARRIER.carrierId;
            }

            ContentValues values = new ContentValues();
            values.put("carrier", carrier);
            values.put("last_update", System.currentTimeMillis());

            synchronized (sync) {
                int updated = context.getContentResolver().update(numberUri, values, null, null);
                if (updated <= 0) {
                    // no existing entry
                    values.put("address", number);
                    Uri newUri = context.getContentResolver()
                            .insert(RoutingProvider.ContactRouting.getContentUri(), values);
                    success = newUri != null;
                }
                else {
                    success = true;
                }
            }
        }

        // Runs after the lock is released and only if the local write worked. A new thread is
        // started on each call, so the caller does not wait for the network.
        if (success && addToServer && App.getApiAuthHandler().hasCredentials()) {
            UserSmsRoutingThread thread = new UserSmsRoutingThread(UserSmsRoutingThread.SyncAction.SET, number);
            thread.start();
        }

        return success;
    }
}
