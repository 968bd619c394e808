package com.zenmevia.android.lib.messaging;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.NotificationCompat.BigTextStyle;
import androidx.core.app.NotificationCompat.Builder;
import androidx.core.app.NotificationCompat.MessagingStyle;
import androidx.core.app.NotificationCompat.WearableExtender;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.graphics.drawable.IconCompat;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.android.lib.activity.SplashActivity;
import com.zenmevia.android.lib.contact.Contact;
import com.zenmevia.android.lib.contact.ContactManager;
import com.zenmevia.android.lib.dagger.DaggerApp;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.manager.SyncManager;
import com.zenmevia.android.lib.messaging.attachment.AttachmentDownloadService;
import com.zenmevia.android.lib.messaging.attachment.db.MultimediaAttachment;
import com.zenmevia.android.lib.net.socket.event.CrmMessageEvent;
import com.zenmevia.android.lib.util.MessageSyncUtil;
import com.zenmevia.android.lib.util.MessageUtil;
import com.zenmevia.android.lib.util.MessageViewUtil;
import com.zenmevia.android.lib.util.RingtonePreferences;
import com.zenmevia.android.lib.util.SyncUtil;
import com.zenmevia.android.lib.util.SystemUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Holds only static members. The summary notice and each tagged per-chat notice share id 7609,
 * while error notices add a fixed base from 100000 to 400000 to a message id, so each show method
 * and its clear method must compute the same id.
 */
@SuppressLint("InlinedApi")
public class MessageNotification {
    
    private static Logger logger = Logger.getLogger(MessageNotification.class);
    /**
     * Set by the main update before it hands the build to MessageReceivedResultReceiver, and reset
     * at the end of the worker update on every path through it. Updates called with waitForAsync
     * poll it for at most ten rounds of 500 ms, about five seconds, and then go on anyway.
     */
    private static boolean updatingAsync = false;
    
    /**
     * Receives the result of the ordered broadcast sent on devices without notification channels,
     * and only then builds the notice, so any receiver of that broadcast in the app can change the
     * result code before sound and vibration are chosen. It keeps every argument of the original
     * update, so the deferred build sees the same message snapshot.
     */
    private static class MessageReceivedResultReceiver extends BroadcastReceiver {
        private AccountPreferences preferences;
        private boolean ledOnly;
        private NewMessageInfo info;
        private boolean newMessage;
        private Contact contact;
        private NotificationManagerCompat notificationManager;
        private SmsMmsMessage message;
        
        public MessageReceivedResultReceiver(AccountPreferences preferences, boolean ledOnly, NewMessageInfo info,
                boolean newMessage, Contact contact, NotificationManagerCompat notificationManager,
                SmsMmsMessage message) {
            this.preferences = preferences;
            this.ledOnly = ledOnly;
            this.info = info;
            this.newMessage = newMessage;
            this.contact = contact;
            this.notificationManager = notificationManager;
            this.message = message;
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast starts with RESULT_OK. If it arrives unchanged, sound and vibration
            // are both allowed and set on the builder. Any other code takes the foreground sound
            // and vibrate preferences instead, and tells the worker to play the ringtone itself
            // through a MediaPlayer and to vibrate directly.
            boolean abort = (getResultCode() != Activity.RESULT_OK);
            if (!abort) {
                updateNotification(preferences, ledOnly, info, context, newMessage, contact, notificationManager, message, true, true, false);
            }
            else {
                updateNotification(preferences, ledOnly, info, context, newMessage, contact, notificationManager, message, preferences.isNotificationSoundForeground(), preferences.isNotificationVibrateForeground(), true);
            }
        }
    }
    
    /**
     * Must use the same id as showMmsDownloadingFailedNotification, which is 400000 plus the
     * message id, so message 42 clears notice 400042.
     */
    public static void clearMmsDownloadingFailedNotification(Context context, SmsMmsMessage message) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        int id = 400000 + (int) message.getId();
        notificationManager.cancel(id);
    }
    
    /**
     * Clears the summary and also resets the launcher badge to zero.
     */
    public static void clearNotification(Context context) {
        clearNotification(context, false);
    }
    
    /**
     * Mirrors the id used by showOutboxSendingFailedNotification: MMS messages use base 200000 and
     * SMS base 300000, so SMS message 42 clears 300042 and MMS message 42 clears 200042.
     */
    public static void clearOutboxSendingFailedNotification(Context context, SmsMmsMessage message) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        int id = (message.isTypeMms() ? 200000 : 300000) + (int) message.getId();
        notificationManager.cancel(id);
    }
    
    /**
     * The fixed ids 7605, 7604 and 7603 in these clear methods match the ids posted by the
     * matching show methods below.
     */
    public static void clearPermissionMissingNotification(Context context) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.cancel(7605);
    }
    
    public static void clearSubscriptionRunoutNotification(Context context) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.cancel(7604);
    }
    
    public static void clearSubscriptionUpgradeNotification(Context context) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.cancel(7603);
    }
    
    /**
     * Opens the given conversation through SplashActivity only when threadId is positive and
     * addThreadId is true. Any other case, such as threadId 0 from the background-work notices,
     * opens the conversation list. Both paths start a fresh task with FLAG_ACTIVITY_CLEAR_TASK, so
     * a tap replaces whatever activities the app had open.
     */
    public static Intent createContentIntent(Context context, long threadId, boolean addThreadId) {
        Intent notificationIntent;
        
        if (threadId > 0 && addThreadId) {
            notificationIntent = new Intent(context, SplashActivity.class);
            notificationIntent.putExtra("threadId", threadId);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        else {
            notificationIntent = App.getIntentConversationList(context);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        return notificationIntent;
    }
    
    /**
     * Creates two channel groups and four channels. Calling it again with the same ids does not
     * reset them, because the system keeps the user's changes to an existing channel.
     * updateNotificationChannel reads chat-single and chat-group as parents, so this has to run
     * first.
     */
    public static void createNotificationChannels(Context context) {
        // Channels exist only on API 26 and later, so older devices keep per-notification
        // settings.
        if (Build.VERSION.SDK_INT >= 26) {
            // add channel group
            List<NotificationChannelGroup> groups = new ArrayList<>();
            List<NotificationChannel> channels = new ArrayList<>();
            
            // The groups are handed to the manager before the channels at the end, so the group
            // ids passed to setGroup below already exist when the channels are added.
            groups.add(new NotificationChannelGroup("chat", context.getString(R.string.notification_channel_group_chat_title)));
            
            // chat single
            NotificationChannel single = new NotificationChannel("chat-single",
                    context.getString(R.string.notification_channel_chat_single_title),
                    NotificationManager.IMPORTANCE_HIGH);
            // chat-single is the parent of per-contact channels in updateNotificationChannel, so
            // its sound, light colour and vibration become the defaults those channels are
            // compared with.
            single.setGroup("chat");
            single.setLightColor(Color.CYAN);
            single.enableLights(true);
            single.enableVibration(true);
            channels.add(single);
            
            // chat group
            NotificationChannel group = new NotificationChannel("chat-group",
                    context.getString(R.string.notification_channel_chat_group_title),
                    NotificationManager.IMPORTANCE_HIGH);
            // chat-group is set up like chat-single except that vibration is not enabled here, so
            // it keeps the channel's own default. Group chat notices switch to this channel by its
            // id.
            group.setGroup("chat");
            group.setLightColor(Color.CYAN);
            group.enableLights(true);
            channels.add(group);
            
            // add channel group
            groups.add(new NotificationChannelGroup("other", context.getString(R.string.notification_channel_group_other_title)));
            
            // other default
            NotificationChannel other = new NotificationChannel("other-default",
                    context.getString(R.string.notification_channel_other_default_title),
                    NotificationManager.IMPORTANCE_DEFAULT);
            other.setGroup("other");
            other.setLightColor(Color.CYAN);
            other.enableLights(true);
            channels.add(other);
            
            // other service
            NotificationChannel service = new NotificationChannel("other-service",
                    context.getString(R.string.notification_channel_other_service_title),
                    NotificationManager.IMPORTANCE_LOW);
            // The service channel carries the ongoing low-importance notices returned by the get
            // methods below. It shows no badge, uses a transparent light, and on secure lock
            // screens shows only a redacted version.
            service.setShowBadge(false);
            service.setLightColor(Color.TRANSPARENT);
            service.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            service.setGroup("other");
            channels.add(service);
            
            // add groups and channels to manager
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            // Settings passed here apply only when a channel is first created; after that the user
            // controls them.
            notificationManager.createNotificationChannelGroups(groups);
            notificationManager.createNotificationChannels(channels);
        }
    }
    
    /**
     * A null context falls back to the application context, so callers without one can still
     * clear. With keepLauncherCounter true the badge keeps its count, for callers that will set it
     * again themselves.
     */
    public static void clearNotification(Context context, boolean keepLauncherCounter) {
        if (context == null) {
            context = App.getContext();
        }
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Cancels the untagged summary and stops the repeating reminder that is started when a
        // reminder interval is set.
        notificationManager.cancel(7609);
        MessageReminder.stopMessageReminder();
        
        if (!keepLauncherCounter) {
            updateLauncherCounter(context, 0);
        }
    }
    
    /**
     * Runs the pattern once. In the legacy array form the first value is the delay before
     * vibrating, and repeat index -1 stops after one pass. It is only used on the broadcast-result
     * path, where the notice itself carries no vibration.
     */
    private static void doVibrate(Context context) {
        long[] pattern = {300, 300, 300, 300};
        Vibrator vibrator = (Vibrator) context
                .getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(pattern, -1);
    }
    
    /**
     * Each of the six get methods from here returns an ongoing notice for background work without
     * posting it. They share every setting except the texts: the other-service channel, minimum
     * priority, alert-only-once, no sound or vibration, and a tap that opens the conversation
     * list.
     */
    public static Notification getMessageListenNotification(Context context) {
        String title = context.getString(R.string.notification_message_listen_title);
        String message = context.getString(R.string.notification_message_listen_text);
        // Request code 0 with no flags means a pending intent that already exists for the same
        // conversation-list intent is reused unchanged. That is enough here, because this intent
        // carries no extras.
        Notification notification = new Builder(context, "other-service")
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setDefaults(0)
                .setNumber(0)
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_MIN)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setVibrate(null)
                .setSound(null)
                .setTicker(message)
                .setContentIntent(PendingIntent.getActivity(context, 0, createContentIntent(context, 0, false), 0))
                .build();
        return notification;
    }
    
    /**
     * Same build as the listen notice, with the sending texts.
     */
    public static Notification getMessageSendNotification(Context context) {
        String title = context.getString(R.string.notification_message_send_title);
        String message = context.getString(R.string.notification_message_send_text);
        Notification notification = new Builder(context, "other-service")
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setDefaults(0)
                .setNumber(0)
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_MIN)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setVibrate(null)
                .setSound(null)
                .setTicker(message)
                .setContentIntent(PendingIntent.getActivity(context, 0, createContentIntent(context, 0, false), 0))
                .build();
        return notification;
    }
    
    public static Notification getMmsReceiveNotification(Context context) {
        String title = context.getString(R.string.notification_mms_receive_title);
        String message = context.getString(R.string.notification_mms_receive_text);
        Notification notification = new Builder(context, "other-service")
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setDefaults(0)
                .setNumber(0)
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_MIN)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setVibrate(null)
                .setSound(null)
                .setTicker(message)
                .setContentIntent(PendingIntent.getActivity(context, 0, createContentIntent(context, 0, false), 0))
                .build();
        return notification;
    }
    
    public static Notification getNotificationActionNotification(Context context) {
        String title = context.getString(R.string.notification_message_send_title);
        String message = context.getString(R.string.notification_message_send_text);
        Notification notification = new Builder(context, "other-service")
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setDefaults(0)
                .setNumber(0)
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_MIN)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setVibrate(null)
                .setSound(null)
                .setTicker(message)
                .setContentIntent(PendingIntent.getActivity(context, 0, createContentIntent(context, 0, false), 0))
                .build();
        return notification;
    }
    
    public static Notification getSmsReceiveNotification(Context context) {
        String title = context.getString(R.string.notification_sms_receive_title);
        String message = context.getString(R.string.notification_sms_receive_text);
        Notification notification = new Builder(context, "other-service")
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setDefaults(0)
                .setNumber(0)
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_MIN)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setVibrate(null)
                .setSound(null)
                .setTicker(message)
                .setContentIntent(PendingIntent.getActivity(context, 0, createContentIntent(context, 0, false), 0))
                .build();
        return notification;
    }
    
    /**
     * resSync is a string resource id that becomes both the body and the ticker, while the title
     * is always the active-sync text.
     */
    public static Notification getSyncNotification(Context context, int resSync) {
        String title = context.getString(R.string.sync_active);
        String message = context.getString(resSync);
        Notification notification = new Builder(context, "other-service")
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setDefaults(0)
                .setNumber(0)
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_MIN)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setVibrate(null)
                .setSound(null)
                .setTicker(message)
                .setContentIntent(PendingIntent.getActivity(context, 0, createContentIntent(context, 0, false), 0))
                .build();
        return notification;
    }
    
    /**
     * Skipped entirely in sync-only mode, like the outbox failure notice.
     */
    public static void showAttachmentSendingFailedNotification(Context context, long threadId, long messageId) {
        if (SyncUtil.isSyncOnly())
            return;
        
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        
        // Carries the message id beside the thread id, so the started activity receives both
        // values.
        Intent intent = new Intent(context, SplashActivity.class);
        intent.putExtra("threadId", threadId);
        intent.putExtra("messageId", messageId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        
        String title = context.getString(R.string.attachment_message_sending_failed);
        
        Builder builder = new Builder(context, "other-default");
        builder.setContentTitle(title);
        builder.setContentText(null);
        // a request code of its own, so the pending intent of another notice to the same screen
        // (the sending notice's, to the conversation list) is not handed back without this thread
        builder.setContentIntent(PendingIntent.getActivity(context, intent.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setTicker(title);
        builder.setSmallIcon(R.drawable.stat_notify_error);
        builder.setSound(null);
        builder.setVibrate(null);
        builder.setAutoCancel(true);
        builder.setWhen(System.currentTimeMillis());
        
        // The id is 100000 plus the message id, so message 42 posts notice 100042, and a repeat
        // failure of the same message replaces that notice instead of adding another.
        int notificationId = 100000 + (int) messageId;
        notificationManager.notify(notificationId, builder.build());
    }
    
    /**
     * Posts under the fixed id 7602, so a newer CRM message replaces the previous one instead of
     * adding a second notice.
     */
    public static void showCrmNotification(Context context, CrmMessageEvent crmMessageEvent) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        
        String title;
        CharSequence message;
        // Type 1 renders the message as HTML. Type 2 carries everything in the title and splits it
        // at the first line break, so the title "Sale\nToday only" becomes title "Sale" and text
        // "Today only", and a title without a break leaves the text null. Any other type is shown
        // as given.
        if (crmMessageEvent.getMessageType() == 1) {
            title = crmMessageEvent.getTitle();
            message = Html.fromHtml(crmMessageEvent.getMessage());
        }
        else if (crmMessageEvent.getMessageType() == 2) {
            String[] mapLines = crmMessageEvent.getTitle().split("\\n", 2);
            if (mapLines.length > 1) {
                title = mapLines[0];
                message = mapLines[1];
            }
            else {
                title = crmMessageEvent.getTitle();
                message = null;
            }
        }
        else {
            title = crmMessageEvent.getTitle();
            message = crmMessageEvent.getMessage();
        }
        
        // CLEAR_TOP, unlike CLEAR_TASK in createContentIntent, keeps the task and only removes the
        // activities above an existing conversation list.
        Intent notificationIntent = App.getIntentConversationList(context);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        Builder builder = new Builder(context, "other-default")
        .setContentTitle(title)
        .setContentText(message)
        .setSmallIcon(R.drawable.stat_notify)
        .setDefaults(0)
        .setNumber(0)
        .setWhen(System.currentTimeMillis())
        .setPriority(0)
        .setCategory(Notification.CATEGORY_PROMO)
        .setVibrate(null)
        .setStyle(new BigTextStyle().bigText(message))
        .setAutoCancel(true).setSound(null);
        
        // Only one action is passed on, chosen by a fixed order: button 6, or any type 2 message,
        // comes before 5, then 4, then 3. With none of these the intent carries no action extra.
        if (crmMessageEvent.hasButton(6) || crmMessageEvent.getMessageType() == 2) {
            notificationIntent.putExtra("extra_crm_event_action", 6);
        }
        else if (crmMessageEvent.hasButton(5)) {
            notificationIntent.putExtra("extra_crm_event_action", 5);
        }
        else if (crmMessageEvent.hasButton(4)) {
            notificationIntent.putExtra("extra_crm_event_action", 4);
        }
        else if (crmMessageEvent.hasButton(3)) {
            notificationIntent.putExtra("extra_crm_event_action", 3);
        }
        
        // Request code 1 is also used by the permission, subscription and summary notices. Extras
        // are not part of pending-intent matching, so with FLAG_UPDATE_CURRENT the newest extras
        // replace those of an existing pending intent for an equal intent.
        builder.setContentIntent(PendingIntent.getActivity(context, 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        
        notificationManager.notify(7602, builder.build());
    }
    
    /**
     * Unlike the outbox notice, this one is shown even in sync-only mode; only a null message is
     * skipped.
     */
    public static void showMmsDownloadingFailedNotification(Context context, long threadId, SmsMmsMessage message) {
        if (message == null)
            return;
        
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        
        Intent intent = new Intent(context, SplashActivity.class);
        intent.putExtra("threadId", threadId);
        intent.putExtra("messageId", message.getId());
        intent.putExtra("messageType", message.getType());
        intent.putExtra("fromError", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        
        // The format puts the sender's name first, so bolding from 0 to the name's length covers
        // exactly the name: "Ann: photo" bolds characters 0 to 3.
        Contact contact = App.getContactManager().getContact(message.getAddress(), false);
        String title = context.getString(R.string.message_downloading_failed);
        SpannableStringBuilder text = new SpannableStringBuilder(String.format("%s: %s",
                contact.getName(), MessageManager.getNotificationText(
                context, message.getBody(), message.hasAttachments())));
        text.setSpan(new StyleSpan(Typeface.BOLD), 0, contact.getName().length(), 0);
        
        Builder builder = new Builder(context, "other-default");
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setContentIntent(PendingIntent.getActivity(context, intent.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setTicker(title);
        builder.setSmallIcon(R.drawable.stat_notify_error);
        builder.setSound(null);
        builder.setVibrate(null);
        builder.setAutoCancel(true);
        builder.setWhen(System.currentTimeMillis());
        
        int notificationId = 400000 + (int) message.getId();
        notificationManager.notify(notificationId, builder.build());
    }
    
    public static void showOutboxSendingFailedNotification(Context context, long threadId, SmsMmsMessage message) {
        if (SyncUtil.isSyncOnly())
            return;
        
        if (message == null)
            return;
        
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        
        Intent intent = new Intent(context, SplashActivity.class);
        intent.putExtra("threadId", threadId);
        intent.putExtra("messageId", message.getId());
        intent.putExtra("messageType", message.getType());
        intent.putExtra("fromError", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        
        Contact contact = App.getContactManager().getContact(message.getAddress(), false);
        String title = context.getString(R.string.message_sending_failed);
        SpannableStringBuilder text = new SpannableStringBuilder(String.format("%s: %s",
                contact.getName(), MultimediaAttachment.removeMultimediaLinks(message.getBody())));
        // Multimedia links are stripped from the body so that only the typed text is shown. The
        // bold span starts at 0 for the same reason as in the download notice.
        text.setSpan(new StyleSpan(Typeface.BOLD), 0, contact.getName().length(), 0);
        
        Builder builder = new Builder(context, "other-default");
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setContentIntent(PendingIntent.getActivity(context, intent.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setTicker(title);
        builder.setSmallIcon(R.drawable.stat_notify_error);
        builder.setSound(null);
        builder.setVibrate(null);
        builder.setAutoCancel(true);
        builder.setWhen(System.currentTimeMillis());
        
        // Base 200000 for MMS and 300000 for SMS, matching clearOutboxSendingFailedNotification.
        int notificationId = (message.isTypeMms() ? 200000 : 300000) + (int) message.getId();
        notificationManager.notify(notificationId, builder.build());
    }
    
    /**
     * The fixed id 7605 means repeated calls update one notice, which
     * clearPermissionMissingNotification removes.
     */
    public static void showPermissionMissingNotification(Context context) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        
        Intent notificationIntent = App.getIntentConversationList(context);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Builder builder = new Builder(context, "other-default")
        .setContentTitle(context.getString(R.string.permission_missing_notification_title))
        .setContentText(context.getString(R.string.permission_missing_notification_text))
        .setSmallIcon(R.drawable.stat_notify)
        .setDefaults(0)
        .setNumber(0)
        .setWhen(System.currentTimeMillis())
        .setPriority(0)
        .setCategory(Notification.CATEGORY_ERROR)
        .setVibrate(null)
        .setAutoCancel(true)
        .setSound(null)
        .setContentIntent(PendingIntent.getActivity(context, 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        notificationManager.notify(7605, builder.build());
    }
    
    /**
     * preRunout true picks the texts for before expiry and false the texts for after it. Both
     * variants share id 7604, so the after-expiry notice replaces the earlier one.
     */
    public static void showSubscriptionRunoutNotification(Context context, boolean preRunout) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        
        Intent notificationIntent = App.getIntentConversationList(context);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        String title = context.getString(preRunout ? R.string.subscription_runout_pre_header_text
                : R.string.subscription_runout_post_header_text);
        String text = context.getString(preRunout ? R.string.subscription_runout_pre_info_text
                : R.string.subscription_runout_post_info_text);
        
        Builder builder = new Builder(context, "other-default")
        .setContentTitle(title)
        .setContentText(text)
        .setSmallIcon(R.drawable.stat_notify)
        .setDefaults(0)
        .setNumber(0)
        .setWhen(System.currentTimeMillis())
        .setPriority(0)
        .setCategory(Notification.CATEGORY_EVENT)
        .setVibrate(null)
        .setAutoCancel(true)
        .setSound(null)
        .setContentIntent(PendingIntent.getActivity(context, 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        
        notificationManager.notify(7604, builder.build());
    }
    
    /**
     * Posted under the fixed id 7603, which clearSubscriptionUpgradeNotification cancels.
     */
    public static void showSubscriptionUpgradeNotification(Context context) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        
        Intent notificationIntent = App.getIntentConversationList(context);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        Builder builder = new Builder(context, "other-default")
        .setContentTitle(context.getString(R.string.subscription_upgrade_notification_title))
        .setContentText(context.getString(R.string.subscription_upgrade_notification_text))
        .setSmallIcon(R.drawable.stat_notify)
        .setDefaults(0)
        .setNumber(0)
        .setWhen(System.currentTimeMillis())
        .setPriority(0)
        .setCategory(Notification.CATEGORY_PROMO)
        .setVibrate(null)
        .setAutoCancel(true)
        .setSound(null)
        .setContentIntent(PendingIntent.getActivity(context, 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        
        notificationManager.notify(7603, builder.build());
    }

    /**
     * The badge library is called on the main looper whatever the calling thread, so this method
     * returns at once and the count is applied later. Any exception from the library is only
     * logged.
     */
    private static void updateLauncherCounter(final Context context, final int counter) {
        if (logger.isDebugEnabled())
            logger.debug("update shortcut badger - count: " + counter);

        // perform badge update in main thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    me.leolin.shortcutbadger.ShortcutBadger.applyCountOrThrow(context, counter);
                } catch(Exception e) {
                    logger.info("unable to apply counter badge: " + e.getMessage(), e);
                }
            }
        });
    }
    
    /**
     * Refreshes from current data with no new message: no live alert, a full build (ledOnly false)
     * and no waiting.
     */
    public static void updateNotification(Context context) {
        MessageNotification.updateNotification(context, null, false, false, false, false);
    }
    
    /**
     * Creates or replaces the per-contact channel "chat|<number>" that holds a custom sound, light
     * colour and vibration. A null argument keeps the old channel's value, or takes the parent's
     * value when there is no old channel or the matching default flag is true. The parent
     * chat-single or chat-group channel must already exist.
     */
    @TargetApi(26)
    public static void updateNotificationChannel(String number, Uri sound, boolean defaultSound,
            Integer color, boolean defaultColor, Boolean vibrate, boolean defaultVibrate) {
        ContactManager contactManager = App.getContactManager();
        
        Contact contact = contactManager.getContact(number, false);
        
        NotificationManager notificationManager = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Group chats inherit from chat-group and all other contacts from chat-single.
        NotificationChannel parentChannel = notificationManager.getNotificationChannel(contact.isGroupChat() ? "chat-group" : "chat-single");
        NotificationChannel oldChannel = notificationManager.getNotificationChannel("chat|" + number);
        
        // Example: sound is null, an old channel exists and defaultSound is false, so the old
        // channel's sound is kept; with defaultSound true the parent's sound is taken instead.
        // Colour and vibration below follow the same rule.
        if (sound == null) {
            if (oldChannel == null || defaultSound) {
                sound = parentChannel.getSound();
            }
            else {
                sound = oldChannel.getSound();
            }
        }
        
        int ledColor;
        if (color != null) {
            ledColor = color;
        }
        else {
            if (oldChannel == null || defaultColor) {
                ledColor = parentChannel.getLightColor();
            }
            else {
                ledColor = oldChannel.getLightColor();
            }
        }
        
        boolean vibrateShouldVibrate;
        if (vibrate != null) {
            vibrateShouldVibrate = vibrate;
        }
        else {
            if (oldChannel == null || defaultVibrate) {
                vibrateShouldVibrate = parentChannel.shouldVibrate();
            }
            else {
                vibrateShouldVibrate = oldChannel.shouldVibrate();
            }
        }
        
        // The old channel is always removed. A new one is created below only when some value
        // differs from the parent, so choosing all defaults leaves the contact on the parent
        // channel.
        if (oldChannel != null) {
            notificationManager.deleteNotificationChannel(oldChannel.getId());
        }
        // Example: the user picks a custom sound but keeps the parent's colour and vibration. The
        // sound differs, so a channel is created. A null sound alone never triggers creation.
        if ((sound != null && !sound.equals(parentChannel.getSound()))
                || parentChannel.getLightColor() != ledColor
                || parentChannel.shouldVibrate() != vibrateShouldVibrate) {
            NotificationChannel channel = new NotificationChannel(
                    "chat|" + number,
                    contact.getName(),
                    parentChannel.getImportance());
            channel.setGroup("chat");
            channel.setSound(sound, parentChannel.getAudioAttributes());
            channel.setLightColor(ledColor);
            // Lights are enabled for any non-zero colour, and also when the parent has lights on
            // even with colour 0.
            channel.enableLights(ledColor != 0 || parentChannel.shouldShowLights());
            channel.enableVibration(vibrateShouldVibrate);
            channel.setLockscreenVisibility(parentChannel.getLockscreenVisibility());
            channel.setShowBadge(parentChannel.canShowBadge());
            notificationManager.createNotificationChannel(channel);
        }
    }
    
    /**
     * Same refresh as updateNotification(Context), but it first waits, for about five seconds at
     * most, while a broadcast-driven build is still pending.
     */
    public static void updateNotificationSafe(Context context) {
        MessageNotification.updateNotification(context, null, false, false, false, true);
    }

    /**
     * Adds the mark-as-seen delete intent, the avatar, and the reply, read and delete actions to a
     * builder. addContentIntent true is passed for the summary and leaves its content intent,
     * time, category and visibility untouched. false is passed for each per-chat notice and sets
     * them from the message. The id keeps the pending intents of different notices apart.
     */
    private static void addAvatarAndActions(Context context,
            Builder builder, Contact contact,
            SmsMmsMessage message, ContactManager contactManager,
            boolean addContentIntent, long[] messageIds, int[] messageTypes, int id) {
        // The data URI carries the message id, or 0 for the summary. Data is part of intent
        // matching, so notices for different messages get distinct pending intents.
        Uri messageUri = Uri.parse("notify://messageId/" + Long.toString(addContentIntent ? 0 : message.getId()));
        Intent readIntent = new Intent(context, NotificationActionReceiver.class);
        readIntent.setAction("com.zenmevia.android.lib.NOTIFICATION_MARK_AS_SEEN");
        readIntent.setData(messageUri);
        readIntent.putExtra("message_ids", messageIds);
        readIntent.putExtra("message_type", messageTypes);
        // Each notice gets a block of ten request codes. Id 0 uses 7609 for the delete intent and
        // 7610 to 7612 for read, delete and reply; id 1 uses 7619 to 7622. The blocks never
        // overlap.
        int requestCode = id * 10 + 7609;
        PendingIntent readPendingIntent = PendingIntent.getBroadcast(context, requestCode, readIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        // Swiping the notice away marks the listed messages as seen. FLAG_ONE_SHOT lets each of
        // these pending intents fire only once.
        builder.setDeleteIntent(readPendingIntent);
        
        // Per-chat notices open the message's thread when a contact is known, show the message's
        // own time, and use visibility 0, the value of Notification.VISIBILITY_PRIVATE.
        if (!addContentIntent) {
            builder.setContentIntent(PendingIntent.getActivity(context, requestCode, createContentIntent(context, message.getThreadId(), contact != null), PendingIntent.FLAG_UPDATE_CURRENT));
            builder.setWhen(message.getDate());
            builder.setCategory(Notification.CATEGORY_MESSAGE);
            builder.setVisibility(0);
        }
        
        // Only a known contact gets a large icon, and only when an avatar can be loaded; otherwise
        // no large icon is set.
        if (contact != null) {
            Bitmap largeIcon = getAvatarBitmap(contactManager, contact, context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width), context.getResources().getDimensionPixelSize(R.dimen.notificationBigAvatarTextSize));
            if (largeIcon != null) {
                builder.setLargeIcon(largeIcon);
            }
        }
        
        // no actions for MMS message type 130
        boolean isMmsNotificationInd = ((message.getType() == 1) &&
                (message.getMmsMessageType() == 130));
        // All other messages get the actions. The three intents target NotificationActionReceiver
        // with the same URI and id arrays and differ only in action, and request codes +1 to +3
        // keep their pending intents separate.
        if (!isMmsNotificationInd) {
            Intent readIntentWear = new Intent(context, NotificationActionReceiver.class);
            readIntentWear.setAction("com.zenmevia.android.lib.NOTIFICATION_MARK_AS_READ");
            readIntentWear.setData(messageUri);
            readIntentWear.putExtra("message_ids", messageIds);
            readIntentWear.putExtra("message_type", messageTypes);
            
            Intent deleteIntentWear = new Intent(context, NotificationActionReceiver.class);
            deleteIntentWear.setAction("com.zenmevia.android.lib.NOTIFICATION_DELETE_MESSAGE");
            deleteIntentWear.setData(messageUri);
            deleteIntentWear.putExtra("message_ids", messageIds);
            deleteIntentWear.putExtra("message_type", messageTypes);
            
            Intent replyIntentWear = new Intent(context, NotificationActionReceiver.class);
            replyIntentWear.setAction("com.zenmevia.android.lib.NOTIFICATION_REPLY_MESSAGE");
            replyIntentWear.setData(messageUri);
            replyIntentWear.putExtra("message_ids", messageIds);
            replyIntentWear.putExtra("message_type", messageTypes);

            androidx.core.app.NotificationCompat.Action readAction = new androidx.core.app.NotificationCompat.Action.Builder(R.drawable.ic_stat_read,
                    context.getResources().getString(R.string.notification_button_read_text),
                    PendingIntent.getBroadcast(context, requestCode + 1, readIntentWear, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT)).build();

            androidx.core.app.NotificationCompat.Action deleteAction = new androidx.core.app.NotificationCompat.Action.Builder(R.drawable.ic_stat_delete,
                    context.getResources().getString(R.string.notification_button_delete_text),
                    PendingIntent.getBroadcast(context, requestCode + 2, deleteIntentWear, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT)).build();

            // The reply text arrives in the broadcast's remote-input results under this key, so
            // the receiver has to read it under the same name.
            String wearKeyext_extra_voice_reply = "extra_voice_reply";
            RemoteInput wearRemoteInput = new RemoteInput.Builder(wearKeyext_extra_voice_reply)
                    .setLabel(context.getResources().getString(R.string.notification_reply_hint)).build();
            androidx.core.app.NotificationCompat.Action replyAction = new androidx.core.app.NotificationCompat.Action.Builder(R.drawable.ic_stat_social_chat,
                    context.getResources().getString(R.string.notification_button_reply_text),
                    PendingIntent.getBroadcast(context, requestCode + 3, replyIntentWear, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT))
                    .addRemoteInput(wearRemoteInput).build();

            // The reply button appears on the phone only where SystemUtil allows it, but the
            // wearable extender always gets all three actions.
            if (SystemUtil.supportsReplyNotificationAction()) {
                builder.addAction(replyAction);
            }
            builder.addAction(readAction);
            builder.addAction(deleteAction);

            builder.extend(new WearableExtender()
                    .addAction(replyAction)
                    .addAction(readAction)
                    .addAction(deleteAction));
        }
    }
    
    /**
     * Loads the avatar on first use through the contact manager, then scales it to a square with
     * the given width on both sides. It returns null when the contact has no avatar, and callers
     * then set no icon.
     */
    private static Bitmap getAvatarBitmap(ContactManager contactManager, Contact contact, int width, int height) {
        if (!contact.isAvatarLoaded()) {
            contactManager.loadAvatar(contact, null);
        }
        Bitmap avatar = contact.getAvatar();
        if (avatar != null) {
            // square avatar
            return Bitmap.createScaledBitmap(avatar, width, width, false);
        }
        return null;
    }
    
    /**
     * Refresh with ledOnly true: the notice is rebuilt without sound or vibration and no broadcast
     * is sent. createLiveUpdate still selects the channel and light settings as for a new message.
     */
    public static void updateNotification(Context context, boolean createLiveUpdate) {
        MessageNotification.updateNotification(context, null, createLiveUpdate, true, false, false);
    }
    
    /**
     * Same as the overload above, but passes isGroupSync on to the main update.
     */
    public static void updateNotification(Context context, boolean createLiveUpdate, boolean isGroupSync) {
        MessageNotification.updateNotification(context, null, createLiveUpdate, true, isGroupSync, false);
    }
    
    /**
     * Entry point for a newly received message. createLiveUpdate true makes the update alert for
     * it and look it up by id, and ledOnly false lets sound and vibration play.
     */
    public static void updateNotification(Context context, SmsMmsMessage message) {
        MessageNotification.updateNotification(context, message, true, false, false, false);
    }
    
    /**
     * Used by the groups-sync receiver to rerun a held update; isGroupSync is always false here.
     */
    private static void updateNotification(Context context, SmsMmsMessage message, boolean createLiveUpdate, boolean ledOnly, boolean waitForAsync) {
        MessageNotification.updateNotification(context, message, createLiveUpdate, ledOnly, false, waitForAsync);
    }
    
    /**
     * Main update, synchronized on the class so that only one runs at a time; the wait below holds
     * that lock. It returns early in sync-only mode or when the app is not the default SMS app.
     * Otherwise it reads the unseen messages, posts or clears the summary, informs the app through
     * an ordered broadcast and sets the launcher badge.
     */
    private static synchronized void updateNotification(Context context, SmsMmsMessage holdMessage, boolean createLiveUpdate, boolean ledOnly, boolean isGroupSync, boolean waitForAsync) {
        if (SyncUtil.isSyncOnly())
            return;
        
        if (!App.isDefaultSmsApp(context, false))
            return;
        
        // Waits while a broadcast-driven build from an earlier call is pending: at most 10 × 500
        // ms, after which it goes on regardless. Interruptions are ignored.
        if (waitForAsync) {
            for (int i = 0; (i < 10) && updatingAsync; i++) {
                try {
                    Thread.sleep(500);
                }
                catch (Exception e) {
                }
            }
        }
        
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        AccountPreferences preferences = App.getAccountPreferences();
        
        // The held message's id is passed only for a live update; otherwise 0 is passed, together
        // with the message's type, or type 0 when there is no message.
        NewMessageInfo info = MessageManager.getNewMessageInfo(context,
                createLiveUpdate && holdMessage != null ? holdMessage.getId() : 0, holdMessage != null ? holdMessage.getType() : 0);
        
        int unseenMessages = info.getMessages().size();
        if (logger.isDebugEnabled())
            logger.debug("update message notification - unseen: " + unseenMessages + ", count: " + info.getCount() + ", new: " + createLiveUpdate);
        if (unseenMessages > 0) {
            // Index 0 is taken as the latest message, and its thread is the one the broadcasts
            // report.
            long threadId = info.getMessages().get(0).getThreadId();
            
            Contact liveUpdateContact = null;
            // For a live update the contact comes from the info, or else from the held message's
            // address.
            if (createLiveUpdate && !isGroupSync && holdMessage != null) {
                liveUpdateContact = info.getContact();
                if (liveUpdateContact == null) {
                    liveUpdateContact = App.getContactManager().getContact(holdMessage.getAddress(), false);
                }
                // group name not known yet: update again once the groups sync has finished
                if (liveUpdateContact.isGroupChat() && liveUpdateContact.getName().equalsIgnoreCase(liveUpdateContact.getNumber())) {
                    // The anonymous receiver unregisters itself on the first finished broadcast
                    // and reruns this update for the same message with waitForAsync true; the
                    // counter turns any further delivery into a no-op. Nothing is posted before
                    // then.
                    context.registerReceiver(new BroadcastReceiver() {
                        int counter = 0;
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            ++counter;
                            if (counter == 1) {
                                try {
                                    context.unregisterReceiver(this);
                                } catch (Exception e) {
                                }
                                updateNotification(context, holdMessage, createLiveUpdate, ledOnly, true);
                                return;
                            }
                        }
                    }, new IntentFilter("com.zenmevia.android.lib.INTENT_GROUPS_SYNC_FINISHED"));
                    // Returns at once; the notice is built only by the receiver's rerun once the
                    // groups sync has finished.
                    DaggerApp.getApplicationGraph().get(SyncManager.class).startGroupsSync(0);
                    return;
                }
            }
            
            // Three paths. With channels, the notice is built at once with sound and vibration
            // allowed, and the broadcast follows. Without channels, the build waits for the
            // broadcast result. With ledOnly, the notice is built at once with no sound or
            // vibration and no broadcast is sent.
            if (!ledOnly) {
                if (SystemUtil.supportsNotificationChannels()) {
                    updateNotification(preferences, ledOnly, info, context,
                            createLiveUpdate, liveUpdateContact, notificationManager, holdMessage, true, true, false);
                    // A live message is announced with its thread and count, and its attachments
                    // start downloading; otherwise only the unread count is announced.
                    if (createLiveUpdate && holdMessage != null) {
                        Intent intent = MessageManager.getIntentMessageReceived(holdMessage, threadId, info.getCount());
                        intent.setPackage(context.getPackageName());
                        context.sendOrderedBroadcast(intent, null);
                        AttachmentDownloadService.downloadAttchmentsFromMessage(context, holdMessage, threadId);
                    } else {
                        Intent intent = MessageManager.getIntentMessagesUnread(threadId, info.getCount());
                        intent.setPackage(context.getPackageName());
                        context.sendOrderedBroadcast(intent, null);
                    }
                } else {
                    // Set before the broadcast, so waiting callers hold off until the build
                    // started by MessageReceivedResultReceiver clears it.
                    updatingAsync = true;
                    if (createLiveUpdate && holdMessage != null) {
                        Intent intent = MessageManager.getIntentMessageReceived(holdMessage, threadId, info.getCount());
                        intent.setPackage(context.getPackageName());
                        // The initial result code is RESULT_OK. The result receiver runs last and
                        // reads whatever code the ordered receivers left.
                        context.sendOrderedBroadcast(intent, null,
                                new MessageReceivedResultReceiver(preferences, ledOnly, info, createLiveUpdate, liveUpdateContact, notificationManager, holdMessage),
                                null, Activity.RESULT_OK, null, null);
                        AttachmentDownloadService.downloadAttchmentsFromMessage(context, holdMessage, threadId);
                    } else {
                        Intent intent = MessageManager.getIntentMessagesUnread(threadId, info.getCount());
                        intent.setPackage(context.getPackageName());
                        context.sendOrderedBroadcast(intent, null,
                                new MessageReceivedResultReceiver(preferences, ledOnly, info, createLiveUpdate, liveUpdateContact, notificationManager, holdMessage),
                                null, Activity.RESULT_OK, null, null);
                    }
                }
            }
            else {
                updateNotification(preferences, ledOnly, info, context,
                        createLiveUpdate, liveUpdateContact, notificationManager, holdMessage, false, false, false);
            }
            
            // add launcher counter
            updateLauncherCounter(context, info.getCount());
        }
        else {
            // Nothing is unseen: the broadcast carries thread 0, the badge is set to the info's
            // count, and then the summary, tags, reminder and DashClock entry are removed.
            Intent intent = MessageManager.getIntentMessagesUnread(0, info.getCount());
            intent.setPackage(context.getPackageName());
            context.sendOrderedBroadcast(intent, null);
            // clear launcher counter
            updateLauncherCounter(context, info.getCount());
            
            // clear tags
            SharedPreferences prefs = context.getSharedPreferences("messageNotification", Context.MODE_PRIVATE);
            // Null removes the stored tag set, so the next build has no stale tags to cancel.
            prefs.edit().putStringSet("tags", null).apply();
            notificationManager.cancel(7609);
            MessageReminder.stopMessageReminder();
            DashClock.clearDashClock(context);
        }
    }
    
    /**
     * Worker that builds and posts the summary from a NewMessageInfo snapshot. soundOreoSilent and
     * vibrateOreoSilent allow sound and vibration, and playRingtoneAsync makes it play the
     * ringtone and vibrate itself instead of through the builder. All three are read only on
     * devices without notification channels.
     */
    @SuppressLint("NewApi")
    private static void updateNotification(AccountPreferences preferences,
            boolean ledOnly, NewMessageInfo info, Context context,
            boolean createLiveUpdate, Contact liveUpdateContact,
            NotificationManagerCompat notificationManager, SmsMmsMessage holdMessage,
            boolean soundOreoSilent, boolean vibrateOreoSilent,
            boolean playRingtoneAsync) {
        // Needs at least one message; every caller reaches this method only when the unseen list
        // is not empty.
        SmsMmsMessage latestMessage = info.getMessages().get(0);
        
        MessageSyncEntry message = null;
        // Only SMS messages are looked up for their sync origin; MMS messages and missing entries
        // count as origin 0.
        if (latestMessage.isTypeSms()) {
            message = MessageSyncUtil.getMessage(context, latestMessage);
        }
        int origin = (message != null) ? message.getOrigin() : 0;
        // messages with origin 2 are notified even when notifications are disabled
        if (preferences.isNotificationEnabled() || origin == 2) {
            long threadId = latestMessage.getThreadId();
            long messageDate = latestMessage.getDate();
            int unseenMessages = info.getMessages().size();
            
            // Privacy mode only suppresses the ticker text; the other texts are unaffected.
            boolean hidePreviewText = preferences.isNotificationPrivacyModeEnabled();
            
            if (logger.isDebugEnabled())
                logger.debug("update message notification - threadId: " + threadId);
            
            ContactManager contactManager = App.getContactManager();
            
            // latestContact belongs to the newest message and decides channel, ringtone, vibration
            // and lights for a live update. info.getContact() chooses between the single-chat
            // layouts and the multi-sender list used when it is null.
            Contact latestContact = info.getLatestContact();
            
            CharSequence contentTitle;
            String contentText = latestMessage.getBody();
            String originalContentText = contentText;
            CharSequence notificationTextFirstLine = null;
            Set<String> notifiedTags = new HashSet<>();
            
            // Group chat bodies hold "sender: text". The part before the first ": " becomes the
            // title with the group appended, after numbers are replaced by contact names, so "Ann:
            // hi" in group Team gives title "Ann @ Team" and text "hi". Group MMS threads use an
            // arrow and the contact's info text instead.
            if (info.getContact() != null && info.getContact().isGroupChat()) {
                int pos = contentText.indexOf(": ");
                String address = contentText.substring(0, pos);
                contentText = MessageViewUtil.replaceNumbersWithContacts(context, contentText.substring(pos + 2), false);
                
                String group;
                if (MessageUtil.isGroupMms(info.getContact().getNumber())) {
                    group = " \u2192" + info.getContact().getInfoText();
                }
                else {
                    group = " @ " + info.getContact().getName();
                }
                
                contentTitle = MessageViewUtil.replaceNumbersWithContacts(context, address, false) + group;
                notificationTextFirstLine = contentTitle;
                originalContentText = contentText;
            }
            else if (info.getContact() != null) {
                notificationTextFirstLine = info.getContact().getName();
                contentTitle = notificationTextFirstLine;
            }
            else if (info.getContact() == null && unseenMessages == 1) {
                contentTitle = context.getString(R.string.notification_new_messages_text);
            }
            else {
                contentTitle = context.getString(R.string.notification_new_messages_title, Integer.toString(unseenMessages));
                StringBuilder sb = new StringBuilder();
                for (SmsMmsMessage msg : info.getMessages()) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    Contact contact = contactManager.getContact(msg.getAddress(), false);
                    if (contact.isGroupChat()) {
                        int pos = msg.getBody().indexOf(": ");
                        sb.append(MessageViewUtil.replaceNumbersWithContacts(context, msg.getBody().substring(0, pos), false));
                        sb.append(" @ ");
                        sb.append(contact.getName());
                    }
                    else {
                        sb.append(contact.getName());
                    }
                }
                contentText = sb.toString();
            }
            
            // When stripping multimedia links changes the text, the stripped text is wrapped in
            // the multimedia snippet string; text without links is left as it is.
            if (contentText != null) {
                String clipped = MultimediaAttachment.removeMultimediaLinks(contentText);
                if (!TextUtils.equals(contentText, clipped)) {
                    contentText = context.getString(R.string.multimedia_snippet_text, clipped);
                }
            }
            
            // show small notification
            long[] msgIds = new long[unseenMessages];
            int[] types = new int[unseenMessages];
            // For messages of type 1 with MMS message type 130, both array entries stay at their
            // default of 0.
            for (int i = 0; i < unseenMessages; i++) {
                SmsMmsMessage msg = info.getMessages().get(i);
                boolean isMmsNotificationInd = ((msg.getType() == 1) &&
                        (msg.getMmsMessageType() == 130));
                if (!isMmsNotificationInd) {
                    msgIds[i] = msg.getId();
                    types[i] = msg.getType();
                }
            }
            
            // Opens the thread only when a single contact is known; the multi-sender notice opens
            // the conversation list.
            Intent conversationListIntent = createContentIntent(context, threadId, info.getContact() != null);
            
            // Starts silent on chat-single with no defaults. Sound, vibration and lights are added
            // below only for a live update.
            Builder builder = new Builder(context, "chat-single")
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setContentIntent(PendingIntent.getActivity(context, 1, conversationListIntent, PendingIntent.FLAG_UPDATE_CURRENT))
            .setSmallIcon(R.drawable.stat_notify)
            .setNumber(unseenMessages)
            .setWhen(messageDate <= 0 ? System.currentTimeMillis() : messageDate)
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setVisibility(0)
            .setDefaults(0)
            .setVibrate(null)
            .setSound(null);
            
            // SHOW SINGLE NOTIFICATION
            
            // add avatar and actions unless group notifications are used
            if (info.getContact() != null && !SystemUtil.supportsGroupNotifications()) {
                addAvatarAndActions(context, builder, info.getContact(), latestMessage,
                        contactManager, true, msgIds, types, 0);
            }
            // Live update on devices with channels: the per-contact channel, looked up by the
            // normalized number, comes first, then chat-group for groups. Otherwise the notice
            // stays on chat-single, and the channel supplies every alert.
            if (createLiveUpdate && latestContact != null) {
                if (SystemUtil.supportsNotificationChannels()) {
                    NotificationChannel liveUpdateChannel = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("chat|" + I18n.normalizeMsisdn(latestContact.getNumber()));
                    if (liveUpdateChannel != null) {
                        builder.setChannelId(liveUpdateChannel.getId());
                    }
                    else if (latestContact.isGroupChat()) {
                        builder.setChannelId("chat-group");
                    }
                }
                else {
                    // set ticker text (only without channels)
                    if (!hidePreviewText && originalContentText != null) {
                        if (notificationTextFirstLine == null) {
                            notificationTextFirstLine = latestContact.getName();
                        }
                        // Only the first part is bolded, the sender name or group title, before
                        // the message text.
                        SpannableString line1 = new SpannableString(notificationTextFirstLine + " " + originalContentText);
                        line1.setSpan(new StyleSpan(Typeface.BOLD), 0, notificationTextFirstLine.length(), 33);
                        builder.setTicker(line1);
                    }
                    
                    // The locked state lets the once-while-locked preferences play a sound or
                    // vibration only for the first message until the played flag is cleared.
                    boolean screenLocked = ((KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode();
                    
                    String notificationSound = null;
                    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    // A sound is chosen only in normal ringer mode; in silent or vibrate mode
                    // notificationSound stays null.
                    if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                        String defaultSound = soundOreoSilent ? preferences.getNotificationSound() : null;
                        // Example: sound is allowed and the screen is unlocked, so the contact's
                        // ringtone is used. If the screen is locked and the once-while-locked
                        // ringtone has already played, the default preference sound is chosen
                        // here, but the same check below keeps it from playing.
                        if (soundOreoSilent && (!preferences.isPlayedRingtoneScreenlock() || !screenLocked || !preferences.isNotificationSoundScreenlockOnce())) {
                            notificationSound = RingtonePreferences.getRingtone(latestContact.getNumber());
                        }
                        else {
                            notificationSound = defaultSound;
                        }
                    }
                    
                    if (ledOnly) {
                        builder.setSound(null);
                        builder.setVibrate(null);
                    }
                    else {
                        if (notificationSound != null && !notificationSound.isEmpty()) {
                            if (!preferences.isPlayedRingtoneScreenlock() || !screenLocked || !preferences.isNotificationSoundScreenlockOnce()) {
                                // After a broadcast result other than OK, the ringtone plays on
                                // the system stream through a MediaPlayer started on its own
                                // thread. If preparing the player fails, the sound is set on the
                                // builder instead.
                                if (playRingtoneAsync) {
                                    final MediaPlayer mediaPlayer = new MediaPlayer();
                                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_SYSTEM);
                                    try {
                                        mediaPlayer.setDataSource(notificationSound);
                                        mediaPlayer.prepare();
                                    }
                                    catch (Exception e) {
                                        if (logger.isDebugEnabled())
                                            logger.debug("Couldn't play showRingtoneChooser with media player: " + e.toString());
                                        builder.setSound(Uri.parse(notificationSound));
                                    }
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mediaPlayer.start();
                                        }
                                    }).start();
                                }
                                else {
                                    builder.setSound(Uri.parse(notificationSound));
                                }
                                // Marks the locked-screen ringtone as played, so later messages
                                // stay quiet while the flag is set.
                                if (screenLocked && preferences.isNotificationSoundScreenlockOnce()) {
                                    preferences.setPlayedRingtoneScreenlock(true);
                                }
                            }
                        }
                        else {
                            builder.setSound(null);
                        }
                        
                        // When default vibration is chosen, the notice vibrates only while the
                        // ringer is in vibrate mode.
                        if (preferences.isNotificationVibrateDefaultVibrate() && audioManager.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE)
                            vibrateOreoSilent = false;
                        
                        // Use two separate conditions because users want
                        // separate vibration settings for single and group notifications.
                        if ((preferences.isNotificationVibrate() || preferences.isNotificationVibrateGroups()) && vibrateOreoSilent
                                && (!preferences.isVibratedScreenlock() || !screenLocked || !preferences.isNotificationVibrateScreenlockOnce())
                                && RingtonePreferences.isVibrate(latestContact.getNumber())) {
                            // Vibrates directly on the broadcast-result path; otherwise the
                            // default vibration is set on the notice.
                            if (playRingtoneAsync) {
                                doVibrate(context);
                            }
                            else {
                                builder.setDefaults(Notification.DEFAULT_VIBRATE);
                            }
                            if (screenLocked && preferences.isNotificationVibrateScreenlockOnce()) {
                                preferences.setVibratedScreenlock(true);
                            }
                        }
                    }
                    
                    // set color
                    int messageColor = 0;
                    // Single chats take the contact's LED colour, or the messages colour when that
                    // is 0; groups do the same with the groups colour. A contact is either a group
                    // or not, so only one of the two is set, and the light blinks 1000 ms on and
                    // 500 ms off.
                    if (preferences.isNotificationLed() && (!latestContact.isGroupChat())) {
                        messageColor = RingtonePreferences.getLedColor(latestContact.getNumber());
                        messageColor = messageColor != 0 ? messageColor : preferences.getNotificationLedMessagesColor();
                    }
                    
                    int groupColor = 0;
                    if (preferences.isNotificationLedGroups() && (latestContact.isGroupChat())) {
                        groupColor = RingtonePreferences.getLedColor(latestContact.getNumber());
                        groupColor = groupColor != 0 ? groupColor : preferences.getNotificationLedGroupsColor();
                    }

                    if ((groupColor != 0) || (messageColor != 0)) {
                        builder.setLights(groupColor != 0 ? groupColor : messageColor, 1000, 500);
                    }
                }
            }
            else {
                // Refreshes without a new message use chat-group for group chats and alert only
                // once, so rebuilding an existing notice makes no sound.
                if (info.getContact() != null && info.getContact().isGroupChat()) {
                    builder.setChannelId("chat-group");
                }
                builder.setOnlyAlertOnce(true);
            }

            // A positive interval starts the reminder, and swiping the notice then sends the
            // cancel broadcast. A builder keeps only the last delete intent, so this one replaces
            // the mark-as-seen intent if addAvatarAndActions set it above.
            int hours = preferences.getNotificationReminderInterval();
            if (hours > 0) {
                // PENDING INTENT TO CANCEL MESSAGE REMINDER
                MessageReminder.startMessageReminder();
                Intent cancelIntent = new Intent("com.zenmevia.android.lib.MESSAGE_REMINDER_CANCEL");
                cancelIntent.setPackage(context.getPackageName());
                builder.setDeleteIntent(PendingIntent.getBroadcast(context, 0, cancelIntent, 0));
            }
            
            GroupNotificationBuilder groupBuilder = null;
            
            // groups notifications (SHOW GROUP NOTIFICATION)
            if (SystemUtil.supportsGroupNotifications()) {
                // On devices with group notifications, messages are collected per chat and posted
                // as child notices, and the builder here becomes their summary.
                groupBuilder = new GroupNotificationBuilder(context);
            }
            
            // This is an inbox style despite the variable's name: one line per message, shown when
            // the summary is expanded.
            androidx.core.app.NotificationCompat.InboxStyle bigTextStyle = new androidx.core.app.NotificationCompat.InboxStyle();
            
            // Mixed senders: the title shows the count, and each line is the sender, or "name @
            // group" for group chats, in bold, followed by the text. For group chats the sender is
            // taken from the "sender: text" body.
            if (info.getContact() == null) {
                builder.setContentTitle(context.getString(R.string.notification_new_messages_title, Integer.toString(unseenMessages)));
                for (SmsMmsMessage msg : info.getMessages()) {
                    SpannableStringBuilder sb = new SpannableStringBuilder();
                    Contact sender = contactManager.getContact(msg.getAddress(), false);
                    Contact name;
                    String content;
                    if (sender.isGroupChat()) {
                        int pos = msg.getBody().indexOf(": ");
                        String groupSender = msg.getBody().substring(0, pos);
                        name = App.getContactManager().getContact(groupSender, true);
                        content = MessageViewUtil.replaceNumbersWithContacts(context, msg.getBody().substring(pos + 2), false);
                    }
                    else {
                        content = MessageViewUtil.replaceNumbersWithContacts(context, msg.getBody(), false);
                        name = null;
                    }
                    
                    content = MessageManager.getNotificationText(context, content, msg.hasAttachments());
                    
                    // With group notifications, the message goes to its chat's child notice
                    // instead of an inbox line.
                    if (groupBuilder != null) {
                        groupBuilder.add(sender, name, content, msg);
                    }
                    else {
                        if (name != null) {
                            sb.append(name.getName());
                        }
                        if (sender.isGroupChat()) {
                            String group;
                            if (MessageUtil.isGroupMms(sender.getNumber())) {
                                group = " \u2192" + sender.getInfoText();
                            }
                            else {
                                group = " @ " + sender.getName();
                            }
                            sb.append(group);
                        }
                        else {
                            sb.append(sender.getName());
                        }
                        sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sb.length(), 0xFF000000);
                        if (content != null) {
                            sb.append(" ").append(content);
                        }
                        bigTextStyle.addLine(sb);
                    }
                }
            }
            else {
                builder.setContentTitle(info.getContact().getName());
                for (SmsMmsMessage msg : info.getMessages()) {
                    
                    // Single-chat layout: group bodies are split into sender and text, one-to-one
                    // bodies are used whole, and each message is added to its chat's child notice
                    // when grouping is used.
                    if (info.getContact().isGroupChat()) {
                        SpannableStringBuilder sb = new SpannableStringBuilder();
                        
                        int pos = msg.getBody().indexOf(": ");
                        String content = MessageViewUtil.replaceNumbersWithContacts(context, msg.getBody().substring(pos + 2), false);
                        Contact sender = App.getContactManager().getContact(msg.getBody().substring(0, pos), true);
                        content = MessageManager.getNotificationText(context, content, msg.hasAttachments());
                        if (groupBuilder != null) {
                            groupBuilder.add(info.getContact(), sender, content, msg);
                            bigTextStyle.addLine(sb);
                        }
                        else {
                            sb.append(sender.getName()).append(" ").append(content);
                            sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sender.getName().length(), 0xFF000000);
                            bigTextStyle.addLine(sb);
                        }
                    }
                    else {
                        String content = MessageViewUtil.replaceNumbersWithContacts(context,
                                MessageManager.getNotificationText(context, msg.getBody(), msg.hasAttachments()), false);
                        if (groupBuilder != null) {
                            groupBuilder.add(info.getContact(), null, content, msg);
                            bigTextStyle.addLine(content);
                        }
                        else {
                            bigTextStyle.addLine(content);
                        }
                    }
                }
            }

            // Summary text: none for one unseen message. For several, the count together with the
            // number of chats when there is more than one child notice, otherwise just the count.
            // Example: 5 messages over 2 chats uses the chats string with 5 and 2.
            if (SystemUtil.supportsGroupNotifications()) {
                bigTextStyle.setSummaryText((unseenMessages == 1) ? null :
                    (groupBuilder != null && groupBuilder.notifications.size() > 1)
                    ? context.getString(R.string.notification_new_messages_chats_title, Integer.toString(unseenMessages), groupBuilder.notifications.size())
                    : context.getString(R.string.notification_new_messages_title,
                            Integer.toString(unseenMessages)));

                // Makes this the group summary. GROUP_ALERT_SUMMARY lets only the summary alert,
                // so the children posted just before it stay silent.
                builder.setGroup("group_key_messages");
                builder.setGroupSummary(true);
                builder.setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY);
            }
            else {
                bigTextStyle.setSummaryText(contentText);
            }
            
            // Without channels, the heads-up preference maps to high priority and otherwise to 0,
            // the default priority.
            if (createLiveUpdate && !SystemUtil.supportsNotificationChannels()) {
                int headUp = preferences.getNotificationHeadsUp() ? Notification.PRIORITY_HIGH : 0x00;
                builder.setPriority(headUp);
            }
            
            builder.setStyle(bigTextStyle);
            // The brand colour is applied to the summary; the children are given the same colour.
            builder.setColor(context.getColor(R.color.branded_text_color));
            builder.setColorized(true);
            
            // Children are posted before the summary, and each adds its chat's number to
            // notifiedTags.
            if (groupBuilder != null) {
                groupBuilder.notify(notificationManager, notifiedTags);
            }
            
            SharedPreferences prefs = context.getSharedPreferences("messageNotification", Context.MODE_PRIVATE);
            
            // cancel group notifications that are no longer shown
            Set<String> tags = prefs.getStringSet("tags", null);
            // Any tag stored by the previous build that was not posted now is cancelled, so chats
            // with no unseen message left lose their child notice.
            if (tags != null) {
                for (String tag : tags) {
                    if (!notifiedTags.contains(tag)) {
                        notificationManager.cancel(tag, 7609);
                    }
                }
            }
            // The new tag set is saved for the next build's comparison.
            prefs.edit().putStringSet("tags", notifiedTags).apply();
            
            // The summary has no tag, so it never clashes with the tagged children that share id
            // 7609.
            notificationManager.notify(7609, builder.build());
            
            // the DashClock extension shows the same, its text cut to the line length set for it
            int lineLimit = preferences.getDashClockSingleLineLimit();
            // Example: with a limit of 20, a 35-character text passes only its first 20
            // characters. The thread id is passed only for a single chat and is 0 otherwise.
            DashClock.updateDashClock(context, contentTitle.toString(),
                    contentText != null && contentText.length() > lineLimit ? contentText.substring(0, lineLimit) : contentText,
                    Integer.toString(unseenMessages), info.getContact() != null ? threadId : 0);
        }
        // Cleared on every path through the worker, including when notifications are disabled,
        // which releases any waiting update.
        updatingAsync = false;
    }
    
    /**
     * Collects messages per chat in insertion order and posts one MessagingStyle notice per chat,
     * tagged with the chat's number under id 7609. Persons are cached by number for the length of
     * one build.
     */
    private static final class GroupNotificationBuilder {
        /**
         * Per chat it keeps the contact, its messages in the order added (newest first), their ids
         * and types in the same order, and the first message added, which drives the notice's
         * actions and content intent.
         */
        private static final class Data {
            Contact contact;
            ArrayList<MessagingStyle.Message> messages = new ArrayList<MessagingStyle.Message>();
            ArrayList<Long> msgIds = new ArrayList<Long>();
            ArrayList<Integer> types = new ArrayList<Integer>();
            SmsMmsMessage message;
        }
        
        private HashMap<String, Person> persons = new HashMap<String, Person>();
        private LinkedHashMap<String, Data> notifications = new LinkedHashMap<String, Data>();
        private Context context;
        
        public GroupNotificationBuilder(Context context) {
            this.context = context;
        }
        
        /**
         * The first message of a chat creates its entry, and later ones are appended. The person
         * is the given sender, else the chat contact for folder 1 messages, else null, which
         * MessagingStyle shows as the user's own message.
         */
        public void add(Contact contact, Contact sender, String text, SmsMmsMessage msg) {
            Data messages = notifications.get(contact.getNumber());
            if (messages == null) {
                messages = new Data();
                messages.contact = contact;
                messages.message = msg;
                notifications.put(contact.getNumber(), messages);
            }
            messages.messages.add(new MessagingStyle.Message(text, msg.getDate(),
                    sender != null ? getPerson(sender) : msg.getFolder() == 1 ? getPerson(contact) : null));
            messages.msgIds.add(msg.getId());
            messages.types.add(msg.getType());
        }
        
        /**
         * Builds a person once per number with name, key, an avatar icon when one loads, and a
         * contact URI only for contacts with a positive id.
         */
        private Person getPerson(Contact contact) {
            Person person = persons.get(contact.getNumber());
            if (person == null) {
                Bitmap bitmap = MessageNotification.getAvatarBitmap(App
                        .getContactManager(), contact, context
                        .getResources().getDimensionPixelSize(
                        android.R.dimen.notification_large_icon_width),
                        context.getResources().getDimensionPixelSize(
                                R.dimen.notificationBigAvatarTextSize));

                Person.Builder personBuilder = new Person.Builder()
                        .setName(contact.getName())
                        .setKey(contact.getNumber());

                if (bitmap != null) {
                    personBuilder.setIcon(IconCompat.createWithBitmap(bitmap));
                }

                if (contact.getId() > 0) {
                    personBuilder.setUri(App.getContactManager().getContactUri(contact).toString());
                }

                person = personBuilder.build();

                persons.put(contact.getNumber(), person);
            }
            return person;
        }
        
        /**
         * Child ids start at 1 through ++num, so their request-code blocks (7619, 7629 and so on)
         * stay clear of the summary's block at 7609.
         */
        public void notify(NotificationManagerCompat notificationManager, Set<String> notifiedTags) {
            int num = 0;
            for (String group : notifications.keySet()) {
                Data messages = notifications.get(group);
                
                // The user is the style's own person. Messages are added in reverse because they
                // were collected newest first.
                MessagingStyle style = new MessagingStyle(getPerson(App.getAccountManager().getMe()));
                // add messages in chronological order
                for (int i = messages.messages.size() - 1; i >= 0; --i) {
                    style.addMessage(messages.messages.get(i));
                }

                // Group chats use the chat-group channel and get a conversation title: the info
                // text for group MMS, the name otherwise, with the new-messages string and count
                // appended in parentheses when there is more than one message.
                String channel = "chat-single";
                if (messages.contact.isGroupChat()) {
                    String title;
                    if (MessageUtil.isGroupMms(messages.contact.getNumber())) {
                        title = messages.contact.getInfoText();
                    } else {
                        title = messages.contact.getName();
                    }
                    if (messages.messages.size() > 1) {
                        title += " (" + context.getString(R.string.notification_new_messages_title, Integer.toString(messages.messages.size())) + ")";
                    }
                    style.setConversationTitle(title);
                    style.setGroupConversation(true);
                    channel = "chat-group";
                }
                
                Builder builder = new Builder(context, channel)
                .setStyle(style)
                .setSmallIcon(R.drawable.stat_notify)
                .setGroup("group_key_messages")
                .setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY)
                .setColor(context.getColor(R.color.branded_text_color))
                .setColorized(true);
                
                // Copies the boxed ids and types into the arrays the action intents carry.
                long[] msgIds = new long[messages.msgIds.size()];
                int[] types = new int[messages.msgIds.size()];
                for (int i = 0; i < msgIds.length; i++) {
                    msgIds[i] = messages.msgIds.get(i);
                    types[i] = messages.types.get(i);
                }
                addAvatarAndActions(context, builder, messages.contact,
                        messages.message, App.getContactManager(),
                        false, msgIds, types, ++num);
                
                // Posting under the same tag and id replaces that chat's previous child notice.
                notificationManager.notify(group, 7609, builder.build());
                notifiedTags.add(group);
            }
        }
    }
}
