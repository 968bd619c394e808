/*
 * Turns JSON events received over the websocket into app actions. handleEvent reads the envelope,
 * sends an acknowledgement through the subclass's send, and then hands the inner "data" object to
 * four category handlers. Each category handler compares the event name and acts only on its own
 * names. Most of them unmarshal the data into an event class, drop a null result and log any
 * failure without rethrowing, so one bad event never stops the others.
 */
package com.zenmevia.android.lib.net.socket;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.core.app.NotificationCompat;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.SubscriptionActivity;
import com.zenmevia.android.lib.contact.Contact;
import com.zenmevia.android.lib.contact.ContactManager;
import com.zenmevia.android.lib.contact.FriendsCache;
import com.zenmevia.android.lib.dagger.DaggerApp;
import com.zenmevia.android.lib.dialog.CrmMessageDialog;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.manager.SyncManager;
import com.zenmevia.android.lib.messaging.NewFriendNotification;
import com.zenmevia.android.lib.net.fcm.FcmRegistrationService;
import com.zenmevia.android.lib.net.socket.event.CrmMessageEvent;
import com.zenmevia.android.lib.net.socket.event.DevicePushErrorEvent;
import com.zenmevia.android.lib.net.socket.event.GroupNameChangedEvent;
import com.zenmevia.android.lib.net.socket.event.LaunchSubscriptionEvent;
import com.zenmevia.android.lib.net.socket.event.MessagesOutOfSyncEvent;
import com.zenmevia.android.lib.net.socket.event.NewFriendEvent;
import com.zenmevia.android.lib.net.socket.event.SubscriptionChangedEvent;
import com.zenmevia.android.lib.net.socket.event.TypingEvent;
import com.zenmevia.android.lib.util.CrmMessagePreferences;
import com.zenmevia.android.lib.util.GroupsUtil;
import com.zenmevia.android.lib.util.SubscriptionUtil;
import com.zenmevia.android.lib.util.TypingCache;

import de.pribluda.android.jsonmarshaller.JSONUnmarshaller;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JSONEventHandler {
  private static Logger logger = Logger.getLogger(JSONEventHandler.class);
  /**
   * Context used to save CRM messages and to build the subscription notification.
   */
  private Context context;

  public JSONEventHandler(Context context) {
    this.context = context;
  }

  /**
   * Handle call related events.
   * 
   * @param name name of the event
   * @param json json data string
   */
  private void handleCallEvents(String name, String json) {
    // No payload is read; the name alone triggers a call sync.
    if ("CallsOutOfSyncEvent".equals(name)) {
      DaggerApp.getApplicationGraph().get(SyncManager.class).startCallSync();
    }
  }

  /**
   * Handle message related events.
   * 
   * @param name name of the event
   * @param json json data string
   */
  private void handleMessageEvents(String name, String json) {
    if ("MessagesOutOfSyncEvent".equals(name)) {
      try {
        // The event is unmarshalled only to check that it parses. Its fields are not used before
        // the sync starts.
        MessagesOutOfSyncEvent event = JSONUnmarshaller.unmarshall(json, MessagesOutOfSyncEvent.class);

        if (event == null) {
          return;
        }

        DaggerApp.getApplicationGraph().get(SyncManager.class).startMessageSync();
      }
      catch (Exception e) {
        logger.warn("failed to handle MessagesOutOfSyncEvent");
      }
    }
  }

  /**
   * Handle all other events.
   * 
   * @param name name of the event
   * @param json json data string
   */
  private void handleOtherEvents(String name, String json) {
    if ("CrmMessageEvent".equals(name)) {
      try {
        CrmMessageEvent event = JSONUnmarshaller.unmarshall(json, CrmMessageEvent.class);

        if (event == null) {
          return;
        }

        CrmMessagePreferences.saveMessage(context, event);
        // The message is saved before the check runs, so the check can find it.
        CrmMessageDialog.checkCrmEvent(context, 0);
      }
      catch (Exception e) {
        logger.warn("failed to handle CrmMessageEvent");
      }
    }
    else if ("GroupNameChangedEvent".equals(name)) {
      try {
        GroupNameChangedEvent event = JSONUnmarshaller.unmarshall(json, GroupNameChangedEvent.class);

        if (event == null) {
          return;
        }

        // The application context is used here, not the field.
        GroupsUtil.updateGroup(App.getContext(), event.getGroupId(), event.getGroupName(), 0);
      }
      catch (Exception e) {
        logger.warn("failed to handle GroupNameChangedEvent");
      }
    }
    else if ("LaunchSubscriptionEvent".equals(name)) {
      try {
        LaunchSubscriptionEvent event = JSONUnmarshaller.unmarshall(json, LaunchSubscriptionEvent.class);

        if (event == null) {
          return;
        }

        // Feature 1 keeps this default. Features 3, 4 and 5 replace it with their own source.
        String trackingSource = "push-mirror";
        String notificationText = null;

        if (event.getFeatureId() == 1) {
          notificationText = context.getString(R.string.subscription_notification_info_2);
        }
        else if (event.getFeatureId() == 3) {
          trackingSource = "push-integration";
          notificationText = context.getString(R.string.subscription_notification_info_4);
        }
        else if (event.getFeatureId() == 4) {
          trackingSource = "push-history";
          notificationText = context.getString(R.string.subscription_notification_info_5);
        }
        else if (event.getFeatureId() == 5) {
          trackingSource = "push-schedule";
          notificationText = context.getString(R.string.subscription_notification_info_6);
        }

        // Any feature id other than 1, 3, 4 or 5, for example 2, leaves the text null, so no
        // notification is shown.
        if (notificationText != null) {
          Intent notificationIntent = new Intent(context, SubscriptionActivity.class);
          notificationIntent.putExtra("highlight_feature_id", event.getFeatureId());
          notificationIntent.putExtra("log_source", trackingSource);
          notificationIntent.putExtra("activate_feature", true);
          // Needed because the activity is started from a notification, outside any activity task.
          notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

          // Defaults 0 with null vibration and sound make the notification silent.
          // FLAG_UPDATE_CURRENT makes a later event replace the extras of the pending intent, and
          // the fixed notify id replaces the earlier notification.
          NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "other-default")
            .setContentTitle(context.getString(R.string.subscription_notification_title))
            .setContentText(notificationText)
            .setContentIntent(PendingIntent.getActivity(context, 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT))
            .setAutoCancel(true)
            .setSmallIcon(R.drawable.stat_notify_info)
            .setDefaults(0)
            .setWhen(System.currentTimeMillis())
            .setVibrate(null)
            .setSound(null);

          NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
          mNotificationManager.notify(133, mBuilder.build());
        }
      }
      catch (Exception e) {
        logger.error("failed to handle event", e);
      }
    }
    else if ("NewFriendEvent".equals(name)) {
      try {
        final NewFriendEvent event = JSONUnmarshaller.unmarshall(json, NewFriendEvent.class);

        if (event == null) {
          return;
        }

        // The contact lookup runs off the main thread. onPostExecute then shows the notification
        // on the main thread.
        new AsyncTask<Void, Void, Contact>() {

          @Override
          protected Contact doInBackground(Void... params) {
            // Normalizes the msisdn and uses the result both to mark the friend as available and
            // to look up the contact.
            String unnormalizedMsisdn = I18n.normalizeMsisdn(event.getMsisdn());
            FriendsCache.setFriendAvailable(unnormalizedMsisdn, true);

            // trigger loading contact information
            return App.getContactManager().getContact(unnormalizedMsisdn, false);
          }

          @Override
          protected void onPostExecute(Contact contact) {
            NewFriendNotification.showNotification(App.getContext(), contact);
          }
        }.execute();
      }
      catch (Exception e) {
        logger.error(e.getMessage(), e);
        logger.warn("failed to handle NewFriendEvent");
      }
    }
    else if ("DevicePushErrorEvent".equals(name)) {
      try {
        DevicePushErrorEvent event = JSONUnmarshaller.unmarshall(json, DevicePushErrorEvent.class);

        if (event == null) {
          return;
        }

        // Setting the outdated flag first makes checkC2dmRegistration read the token from Firebase
        // again and store it, provided cloud services are enabled.
        App.getAccountPreferences().setC2dmIdOutdated(true);
        FcmRegistrationService.checkC2dmRegistration();
      }
      catch (Exception e) {
        logger.warn("failed to handle DevicePushErrorEvent");
      }
    }
    else if ("SubscriptionChangedEvent".equals(name)) {
      try {
        SubscriptionChangedEvent event = JSONUnmarshaller.unmarshall(json, SubscriptionChangedEvent.class);

        if (event == null) {
          return;
        }

        // Only a parsed, non-null event leads to this subscription lookup. The event's fields are
        // not read.
        SubscriptionUtil.getInstance().getSubscription(null);
      }
      catch (Exception e) {
        logger.error("failed to handle event", e);
      }
    }
  }

  /**
   * Handle typing related events.
   * 
   * @param name name of the event
   * @param json json data string
   */
  private void handleTypingEvents(String name, String json) {
    if ("TypingEvent".equals(name)) {
      try {
        TypingEvent event = JSONUnmarshaller.unmarshall(json, TypingEvent.class);

        // For a group chat or the echo contact, typing is recorded under the recipient address.
        // Otherwise it is recorded under the sender, so a one-to-one chat is keyed by the person
        // who types.
        boolean isGroup = App.getContactManager().isAddressGroupChat(event.getRecipient()) || ContactManager.ECHO_CONTACT_ADDRESS.equals(event.getRecipient());
        String address = isGroup ? event.getRecipient() : event.getSender();

        TypingCache.getInstance().notifyTyping(address);
      }
      catch (Exception e) {
        logger.error(e.getMessage(), e);
      }
    }
  }

  /**
   * Parse and handle event data received from websocket
   * 
   * @param json json object containing event data
   */
  public void handleEvent(JSONObject json) {
    try {
      // A missing "event" key throws JSONException, so nothing is acknowledged or handled.
      String name = json.getString("event");
      JSONObject data = null;

      if (json.has("data")) {
        String text = json.getString("data");
        // "data" is a JSON string nested inside the envelope. If it does not parse, the handler
        // stops before any acknowledgement is sent.
        data = new JSONObject(text);
      }

      // A missing id stays -1. Only a positive id is echoed back in the acknowledgement.
      long id = -1;
      if (json.has("id")) {
        id = json.getLong("id");
      }

      // The acknowledgement carries only the event name and, when present, the id. For an envelope
      // with event "x" and id 7 it is {"event":"x","id":7}.
      JSONObject obj = new JSONObject();
      obj.put("event", name);

      if (id > 0) {
        obj.put("id", id);
      }

      // The acknowledgement is sent before the event is handled, and it is sent even when there is
      // no data.
      boolean send = send(obj);
      handleEvent(name, id, data, send);
    }
    catch (JSONException e) {
      if (logger.isDebugEnabled()) {
        logger.debug("Invalid data received: " + e.getMessage());
      }
    }
  }

  /**
   * Handle all events
   * 
   * @param id the events id
   * @param send hint for successfull sending of response
   */
  private void handleEvent(String event, long id, JSONObject data, boolean send) {
    if (data != null) {

      // The event name inside data, not the envelope's "event", decides which handler acts.
      if (!data.has("name")) {
        return;
      }

      try {
        String name = data.getString("name");
        // The whole data object, including "name", is what the event classes are unmarshalled
        // from.
        String json = data.toString();

        // All four handlers are called in turn. Each one ignores names it does not handle.
        handleCallEvents(name, json);
        handleTypingEvents(name, json);
        handleMessageEvents(name, json);
        handleOtherEvents(name, json);
      }
      catch (JSONException e) {
        logger.warn("unable to parse event name", e);
      }
    }
  }

  /**
   * Send json data
   * 
   * @param obj json object with the data to send
   * @return if the send was successful
   */
  public abstract boolean send(JSONObject obj);
}
