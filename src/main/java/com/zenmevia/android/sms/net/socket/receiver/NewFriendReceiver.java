/*
 * Reacts to a new-friend socket event by parsing the JSON and running work on a background task.
 * That task normalizes the msisdn, marks it available in FriendsCache and looks up its contact.
 * Back on the main thread it shows a notification for that contact.
 */
package com.zenmevia.android.sms.net.socket.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.contact.Contact;
import com.zenmevia.android.sms.contact.FriendsCache;
import com.zenmevia.android.sms.i18n.I18n;
import com.zenmevia.android.sms.messaging.NewFriendNotification;
import com.zenmevia.android.sms.net.socket.event.NewFriendEvent;

import de.pribluda.android.jsonmarshaller.JSONUnmarshaller;

public class NewFriendReceiver extends BroadcastReceiver {
    
    private static final String NEW_FRIEND_CATEGORY = "NewFriendEvent";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (TextUtils.equals(intent.getAction(), "com.zenmevia.android.sms.SOCKET_EVENT_RECEIVED") && intent.hasCategory(NEW_FRIEND_CATEGORY)) {
            try {
                String eventData = intent.getStringExtra("event_data");
                // final so the anonymous AsyncTask below can capture it.
                final NewFriendEvent event = JSONUnmarshaller.unmarshall(eventData, NewFriendEvent.class);
                if (event != null) {
                    // onReceive runs on the main thread, so the normalization, the cache write and
                    // the contact lookup go to the background; onPostExecute then receives the
                    // contact on the main thread.
                    new AsyncTask<Void, Void, Contact>() {
                        @Override
                        protected Contact doInBackground(Void... params) {
                            String msisdn = I18n.normalizeMsisdn(event.getMsisdn());
                            FriendsCache.setFriendAvailable(msisdn, true);
                            return App.getContactManager().getContact(msisdn, false);
                        }
                        @Override
                        protected void onPostExecute(Contact result) {
                            // Uses the context from App rather than the receiver's context, since
                            // this runs after onReceive has returned.
                            NewFriendNotification.showNotification(App.getContext(), result);
                        }
                    }.execute();
                }
            } catch (Exception e) {
                // Only the parse and the task start are covered; an exception inside
                // doInBackground or onPostExecute happens later and is not caught here.
                App.error(e.getMessage(), e);
                App.warn("failed to handle NewFriendEvent");
            }
        }
    }

}
