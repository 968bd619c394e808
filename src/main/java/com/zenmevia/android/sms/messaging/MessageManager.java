/*
 * Wraps the Android SMS and MMS content providers, and three outgoing send routes, in static
 * helpers that read, write and send messages. Reads go through the combined mms-sms conversation
 * URI or the plain sms URI, and private cursor readers turn each row into an SmsMmsMessage or a
 * Conversation; their column indices must match the projection arrays declared beside them. Writes
 * change the provider row first, then send an app broadcast and, when the sync flag is set, record
 * the change through MessageSyncUtil. sendSmsMessage picks a route by carrier id: one of two
 * network endpoints, or the device SmsManager, whose per-part results reach a broadcast receiver
 * that is registered for that one message. A static canonical-address cache, filled from the
 * provider on first use, is shared by every caller in the process.
 */
package com.zenmevia.android.sms.messaging;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.google.android.mms.ContentType;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.MultimediaMessagePdu;
import com.google.android.mms.pdu.NotificationInd;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.RetrieveConf;
import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.account.AccountPreferences;
import com.zenmevia.android.sms.contact.Contact;
import com.zenmevia.android.sms.i18n.I18n;
import com.zenmevia.android.sms.messaging.attachment.db.MultimediaAttachment;
import com.zenmevia.android.sms.messaging.listener.ListenerService;
import com.zenmevia.android.sms.messaging.outbox.MessageOutboxDb;
import com.zenmevia.android.sms.net.api.SmsEndpoint;
import com.zenmevia.android.sms.net.api.UserMessageSendEndpoint;
import com.zenmevia.android.sms.net.socket.SocketConnectionService;
import com.zenmevia.android.sms.provider.PendingDeliveryReportsProvider;
import com.zenmevia.android.sms.util.Cache;
import com.zenmevia.android.sms.util.EntryListener;
import com.zenmevia.android.sms.util.MessageSyncUtil;
import com.zenmevia.android.sms.util.MessageUtil;
import com.zenmevia.android.sms.util.RoutingUtil;
import com.zenmevia.android.sms.util.SystemUtil;
import com.zenmevia.android.sms.util.connectors.SmsConnectorOrderDb;
import com.zenmevia.api.domain.sms.SmsSendAck;
import com.zenmevia.api.domain.sms.SmsSendResponse;
import com.zenmevia.api.domain.userMessage.UserMessageSendResponse;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Every member is static and the class keeps no instance state; the only shared mutable state is
 * the canonical-address cache and its initialization flag below.
 */
public class MessageManager {
    /**
     * Broadcast action strings. Within this class, MESSAGE_DELETE, MESSAGE_READ, CONVERSATION_READ
     * and CONVERSATION_DELETE are sent directly, while the MESSAGE_RECEIVED and MESSAGES_UNREAD
     * intents are only built, by getIntentMessageReceived and getIntentMessagesUnread, for callers
     * to send.
     */
    public static final String INTENT_ACTION_MESSAGE_SENT = "com.zenmevia.android.sms.MESSAGE_SENT";
    public static final String INTENT_ACTION_MESSAGE_DELIVERED = "com.zenmevia.android.sms.MESSAGE_DELIVERED";
    public static final String INTENT_ACTION_MESSAGE_RECEIVED = "com.zenmevia.android.sms.MESSAGE_RECEIVED";
    public static final String INTENT_ACTION_MESSAGE_READ = "com.zenmevia.android.sms.MESSAGE_READ";
    public static final String INTENT_ACTION_MESSAGE_DELETE = "com.zenmevia.android.sms.MESSAGE_DELETE";
    public static final String INTENT_ACTION_CONVERSATION_READ = "com.zenmevia.android.sms.CONVERSATION_READ";
    public static final String INTENT_ACTION_CONVERSATION_DELETE = "com.zenmevia.android.sms.CONVERSATION_DELETE";
    public static final String INTENT_ACTION_CONVERSATION_LIST_UPDATE = "com.zenmevia.android.sms.CONVERSATION_LIST_UPDATE";
    public static final String INTENT_ACTION_MESSAGES_UNREAD = "com.zenmevia.android.sms.MESSAGES_UNREAD";
    /**
     * Extra keys; the type in each constant's name (LONG or INT) is the type that senders put and
     * receivers must read back.
     */
    public static final String INTENT_EXTRA_LONG_MESSAGE_ID = "message_id";
    public static final String INTENT_EXTRA_LONG_THREAD_ID = "thread_id";
    public static final String INTENT_EXTRA_LONG_UNREAD_THREAD_ID = "unread_thread_id";
    public static final String INTENT_EXTRA_INT_MESSAGE_TYPE = "message_type";
    public static final String INTENT_EXTRA_INT_UNREAD_COUNT = "unread_count";
    private static final Uri URI_SMS_CONTENT = Uri.parse("content://sms");
    private static final Uri URI_SMS_DRAFT_CONTENT = Uri.parse("content://sms/draft");
    private static final Uri URI_MMS_CONTENT = Uri.parse("content://mms");
    /**
     * The simple=true listing returns one row per thread, with the date, message_count, read,
     * snippet, snippet_cs and recipient_ids columns that getConversationFromCursor reads.
     * Appending a thread id to it lists that thread's mixed SMS and MMS rows.
     */
    private static final Uri URI_MMSSMS_CONVERSATION = Uri.parse("content://mms-sms/conversations?simple=true");
    private static final Uri URI_SMS_CONVERSATION = Uri.parse("content://sms/conversations");
    private static final Uri URI_CANONICAL_ADDRESS = Uri.parse("content://mms-sms/canonical-address");
    private static final Uri URI_CANONICAL_ADDRESSES = Uri.parse("content://mms-sms/canonical-addresses");
    /**
     * Queried with one recipient parameter per address, this returns the thread id for that
     * recipient set; the provider creates the thread when none exists yet.
     */
    private static final Uri URI_THREAD_ID = Uri.parse("content://mms-sms/threadID");
    /**
     * Deleting this URI makes the provider drop threads that no longer hold any messages.
     */
    private static final Uri URI_THREADS_OBSOLETE = Uri.parse("content://mms-sms/conversations/obsolete");
    
    /**
     * Set to true after the first prefill attempt, whether it succeeded or failed, so later calls
     * skip the full-table query and only look up misses one by one.
     */
    private static boolean cacheInitialized = false;
    /**
     * Maps a recipient id string to its canonical address. Entries are added on prefill and on
     * each successful miss lookup, and nothing in this class removes them.
     */
    private static Cache<String, String> cannocialAddressCache = new Cache<String, String>();
    
    /**
     * The column order is significant: the SMS_MMS_COLUMN* constants below index into this array
     * by position, so adding, removing or reordering a name here shifts every reader in
     * getMessageFromCursor.
     */
    private static final String[] SMS_MMS_PROJECTION = new String[] {
        "transport_type",
        "_id",
        "thread_id",
        "normalized_date",
        "read",
        "locked",
        "address",
        "type",
        "body",
        "person",
        "status",
        "msg_box",
        "m_type",
        "sub",
        "sub_cs",
        "d_rpt",
        "st"
    };
    /**
     * Index 9 ("person") has no constant and is not read. If SMS_MMS_PROJECTION changes, these
     * indices must be updated together with it.
     */
    private static final int SMS_MMS_COLUMN_MESSAGE_TYPE = 0;
    private static final int SMS_MMS_COLUMN_MESSAGE_ID = 1;
    private static final int SMS_MMS_COLUMN_THREAD_ID = 2;
    private static final int SMS_MMS_COLUMN_DATE = 3;
    private static final int SMS_MMS_COLUMN_READ = 4;
    private static final int SMS_MMS_COLUMN_LOCKED = 5;
    private static final int SMS_MMS_COLUMNS_SMS_ADDRESS = 6;
    private static final int SMS_MMS_COLUMNS_SMS_FOLDER = 7;
    private static final int SMS_MMS_COLUMNS_SMS_BODY = 8;
    private static final int SMS_MMS_COLUMNS_SMS_STATUS = 10;
    private static final int SMS_MMS_COLUMNS_MMS_FOLDER = 11;
    private static final int SMS_MMS_COLUMNS_MMS_MESSAGE_TYPE = 12;
    private static final int SMS_MMS_COLUMN_MMS_SUBJECT = 13;
    private static final int SMS_MMS_COLUMN_MMS_SUBJECT_CHARSET = 14;
    private static final int SMS_MMS_COLUMN_MMS_DELIVERY_REPORT = 15;
    private static final int SMS_MMS_COLUMN_MMS_DOWNLOAD_STATUS = 16;
    
    /**
     * The full SMS projection puts "locked" last, at index 9, so the pre-Eclair variant can be the
     * same list with that one column dropped.
     */
    private static final String[] SMS_PROJECTION = new String[] {
        "_id",
        "thread_id",
        "date",
        "read",
        "address",
        "type",
        "body",
        "person",
        "status",
        "locked",
    };
    /**
     * Used where SystemUtil.supportsMessageLocking() is false; getMessageFromSmsCursor notices the
     * missing column by the cursor's column count.
     */
    private static final String[] SMS_PROJECTION_PRE_ECLAIR = new String[] {
        "_id",
        "thread_id",
        "date",
        "read",
        "address",
        "type",
        "body",
        "person",
        "status"
    };
    /**
     * These indices are valid for both SMS projections except SMS_COLUMN_LOCKED, which exists only
     * in SMS_PROJECTION. Index 7 ("person") is not read.
     */
    private static final int SMS_COLUMN_MESSAGE_ID = 0;
    private static final int SMS_COLUMN_THREAD_ID = 1;
    private static final int SMS_COLUMN_DATE = 2;
    private static final int SMS_COLUMN_READ = 3;
    private static final int SMS_COLUMN_SMS_ADDRESS = 4;
    private static final int SMS_COLUMN_SMS_FOLDER = 5;
    private static final int SMS_COLUMN_SMS_BODY = 6;
    private static final int SMS_COLUMN_SMS_STATUS = 8;
    private static final int SMS_COLUMN_LOCKED = 9;
    
    /**
     * Same as the three-argument form with numbersOnly false, so any recipient contacts are looked
     * up through the contact manager.
     */
    public static ArrayList<Conversation> getConversationList(Context context,
            boolean resolveContacts) {
        return getConversationList(context, resolveContacts, false);
    }
    
    /**
     * Builds the list in three passes: obsolete threads are purged, provider threads are read
     * newest first and flagged when they hold a draft, and then drafts whose thread the provider
     * did not list are turned into conversations by getDraftConversation and appended.
     */
    public static ArrayList<Conversation> getConversationList(Context context,
            boolean resolveContacts, boolean numbersOnly) {
        // delete obsolete threads
        try {
            // The purge runs first so that threads left without messages do not show up in the
            // listing. An IllegalArgumentException from the provider is ignored and the listing
            // goes ahead.
            context.getContentResolver().delete(URI_THREADS_OBSOLETE, null, null);
        }
        catch (IllegalArgumentException ex) {
        }
        
        // collect the thread ids of drafts
        ArrayList<Long> draftConversations = new ArrayList<Long>();
        // A thread id of 0 makes getDraftMessages query without a thread filter, so this list
        // holds every draft on the device.
        ArrayList<SmsMmsMessage> draftMessages = getDraftMessages(context, 0, null);
        for (SmsMmsMessage draftMessage : draftMessages) {
            draftConversations.add(draftMessage.getThreadId());
        }
        
        ArrayList<Conversation> conversationList = new ArrayList<Conversation>();
        try {
            // A null cursor or any failure while reading is caught below and logged, and the
            // conversations read before the failure are kept.
            Cursor c = context.getContentResolver().query(URI_MMSSMS_CONVERSATION, null, null, null, "date DESC");
            while (c.moveToNext()) {
                Conversation conversation = getConversationFromCursor(context, c, resolveContacts, numbersOnly);
                if (draftConversations.contains(conversation.getThreadId())) {
                    conversation.setHasDraft(true);
                }
                conversationList.add(conversation);
            }
            c.close();
        }
        catch (Exception ex) {
            App.error("couldn't get sms conversation list", ex);
        }
        
        // Provider rows already arrive in date order, so a re-sort is only needed when synthetic
        // draft conversations were appended at the end.
        boolean sort = false;
        outer:
        for (SmsMmsMessage draft : draftMessages) {
            // A draft stored without a thread gets one resolved from its ';'-separated recipients,
            // for example "a;b" becomes two recipient parameters, and the id is written back to
            // the draft row so later reads place it in that thread.
            if (draft.getThreadId() == 0 && draft.getAddress() != null) {
                String[] numbers = draft.getAddress().split(";");
                draft.setThreadId(getThreadIdFromCanonicalAddresses(context, numbers));
                ContentValues values = new ContentValues();
                values.put("thread_id", draft.getThreadId());
                Uri msgUri = getMessageUri(draft);
                context.getContentResolver().update(msgUri, values, null, null);
            }
            // The labeled continue skips a draft whose thread is already in the list, since that
            // conversation was flagged with setHasDraft above.
            for (Conversation conv : conversationList) {
                if (conv.getThreadId() == draft.getThreadId()) {
                    continue outer;
                }
            }
            // Returns null when neither the provider nor any draft yields a conversation for the
            // id, and in that case nothing is appended.
            Conversation conv = getDraftConversation(context, draft.getThreadId(), resolveContacts, null);
            if (conv != null) {
                sort = true;
                conversationList.add(conv);
            }
        }
        if (sort) {
            // Orders by date with newer conversations first; when either side is null the
            // comparison returns 0.
            Collections.sort(conversationList, new Comparator<Conversation>() {
                @Override
                public int compare(Conversation lhs, Conversation rhs) {
                    return lhs != null && rhs != null ? // Do null check
                            lhs.getDate() > rhs.getDate() // Compare date
                            ? -1 : 1 : 0;
                }
            });
        }
        
        return conversationList;
    }
    
    /**
     * Selects the thread row by _id. When several rows come back the last one wins, and the result
     * is null when there is no row or the query fails.
     */
    public static Conversation getConversation(Context context, long threadId,
            boolean resolveContacts) {
        Conversation conversation = null;
        try {
            Cursor c = context.getContentResolver().query(URI_MMSSMS_CONVERSATION, null,
                    "_id=" + threadId, null, null);
            while (c.moveToNext()) {
                conversation = getConversationFromCursor(context, c, resolveContacts, false);
            }
            c.close();
        }
        catch (Exception ex) {
            App.error("couldn't get sms conversation", ex);
        }
        return conversation;
    }
    
    /**
     * A real provider conversation is returned as it is. Only when none exists are all drafts
     * scanned: each draft whose thread id is missing has it resolved from its addresses, and each
     * draft matching threadId gets that id written back, is passed to the listener, and builds or
     * updates a synthetic conversation.
     */
    public static Conversation getDraftConversation(Context context, long threadId,
            boolean resolveContacts, EntryListener<SmsMmsMessage> listener) {
        Conversation conv = getConversation(context, threadId, resolveContacts);
        if (conv == null) {
            ArrayList<SmsMmsMessage> draftMessages = getDraftMessages(context, 0, null);
            for (SmsMmsMessage msg : draftMessages) {
                if (msg.getAddress() != null) {
                    String[] numbers = msg.getAddress().split(";");
                    // split on ";" of a non-empty address yields at least one element, so this
                    // check only filters out addresses made of separators alone, such as ";".
                    if (numbers.length > 0) {
                        if (msg.getThreadId() == 0) {
                            msg.setThreadId(getThreadIdFromCanonicalAddresses(context, numbers));
                        }
                        if (msg.getThreadId() == threadId) {
                            ContentValues values = new ContentValues();
                            values.put("thread_id", threadId);
                            Uri msgUri = getMessageUri(msg);
                            context.getContentResolver().update(msgUri, values, null, null);
                            // The first matching draft sets up the conversation. Its snippet is
                            // the body for SMS or the subject for MMS, and it is flagged as having
                            // a draft.
                            if (conv == null) {
                                conv = new Conversation();
                                conv.setDate(msg.getDate());
                                conv.setHasDraft(true);
                                if (msg.isTypeSms()) {
                                    conv.setSnippet(msg.getBody());
                                }
                                else if (msg.isTypeMms()) {
                                    conv.setSnippet(msg.getSubject());
                                }
                                // Recipient ids are synthetic strings built from the draft id and
                                // the index, for example draft 15 with two numbers gives
                                // "draft_15_0" and "draft_15_1". The recipient map is keyed by
                                // that index, because these strings do not parse as numbers.
                                String baseId = "draft_" + msg.getId() + "_";
                                List<String> ids = new ArrayList<String>();
                                for (int i = 0; i < numbers.length; i++) {
                                    ids.add(baseId + i);
                                    conv.addRecipient((long)i,
                                            App.getContactManager().getContact(numbers[i], false));
                                }
                                conv.setThreadId(msg.getThreadId());
                                conv.setRecipientIds(ids.toArray(new String[0]));
                            }
                            else if (msg.getDate() > conv.getDate()) {
                                // A later matching draft with a newer date replaces the date and
                                // takes its body as the snippet; this branch does not look at the
                                // subject.
                                conv.setDate(msg.getDate());
                                conv.setSnippet(msg.getBody());
                            }
                            if (listener != null) {
                                listener.onEntry(msg);
                            }
                        }
                    }
                }
            }
        }
        return conv;
    }
    
    /**
     * Compares on normalized_date, which is strictly greater than minDate, and returns rows newest
     * first; rows with equal dates are ordered by type.
     */
    public static ArrayList<SmsMmsMessage> getMessagesFromDate(Context context, long threadId,
            long minDate) {
        ArrayList<SmsMmsMessage> messageList = new ArrayList<SmsMmsMessage>();
        Cursor c = context.getContentResolver().query(ContentUris.withAppendedId(URI_MMSSMS_CONVERSATION, threadId),
                SMS_MMS_PROJECTION, "normalized_date > ?",
                new String[] {String.valueOf(minDate)}, "normalized_date DESC, type");
        while (c.moveToNext()) {
            SmsMmsMessage message = getMessageFromCursor(context, c);
            messageList.add(message);
        }
        c.close();
        return messageList;
    }
    
    /**
     * Returns every SMS and MMS row in the thread, newest first, and hands each one to the
     * optional listener as soon as it has been parsed, before the list is returned.
     */
    public static ArrayList<SmsMmsMessage> getMessages(Context context, long threadId,
            EntryListener<SmsMmsMessage> listener) {
        ArrayList<SmsMmsMessage> messageList = new ArrayList<SmsMmsMessage>();
        Cursor c = context.getContentResolver().query(ContentUris.withAppendedId(URI_MMSSMS_CONVERSATION, threadId),
                SMS_MMS_PROJECTION, null, null, "normalized_date DESC, type");
        while (c.moveToNext()) {
            SmsMmsMessage message = getMessageFromCursor(context, c);
            messageList.add(message);
            if (listener != null) {
                listener.onEntry(message);
            }
        }
        c.close();
        return messageList;
    }
    
    /**
     * Only messageType 0 (SMS) is looked up; any other value returns null without a query. With
     * type 0, the result is null when the id has no row.
     */
    public static SmsMmsMessage getMessage(Context context, long messageId, int messageType) {
        SmsMmsMessage message = null;
        if (messageType == 0) {
            Cursor c = context.getContentResolver().query(ContentUris.withAppendedId(URI_SMS_CONTENT, messageId),
                    (SystemUtil.supportsMessageLocking()?SMS_PROJECTION:SMS_PROJECTION_PRE_ECLAIR), null, null, null);
            while (c.moveToNext()) {
                message = getMessageFromSmsCursor(context, c);
            }
            c.close();
        }
        return message;
    }
    
    public static List<SmsMmsMessage> getMessages(Context context, SmsMmsMessage message) {
        List<SmsMmsMessage> ret = new ArrayList<SmsMmsMessage>();
        // check message type/folder
        if (message != null && message.getAddress() != null && message.getMmsMessageType() == 0) {
            // The SQL divides the stored date by 1000, so matching is done to the whole second.
            // For example, a message date of 12345678 ms is sent as "12345" and matches stored
            // dates from 12345000 to 12345999. The round(?) wrappers make the string arguments
            // compare as numbers.
            String folder = String.valueOf(message.getFolder());
            String date = String.valueOf(message.getDate()/1000);
            String sel = "type=round(?) AND body=? AND date/1000=round(?)";
            String[] args = new String[] {folder, message.getBody(), date};
            Cursor c = context.getContentResolver().query(URI_SMS_CONTENT,
                    SystemUtil.supportsMessageLocking() ? SMS_PROJECTION : SMS_PROJECTION_PRE_ECLAIR,
                    sel, args, null);
            while (c.moveToNext()) {
                // The address column is looked up by name, taken from SMS_PROJECTION, and that
                // name sits at the same position in both projections, so either projection works
                // here.
                String address = c.getString(c.getColumnIndex(SMS_PROJECTION[SMS_COLUMN_SMS_ADDRESS]));
                // Rows whose folder, body and second match are kept only when both addresses are
                // equal after I18n.normalizeMsisdn; rows with a null address are skipped.
                if (address != null && TextUtils.equals(I18n.normalizeMsisdn(address), I18n.normalizeMsisdn(message.getAddress()))) {
                    ret.add(getMessageFromSmsCursor(context, c));
                }
            }
            c.close();
        }
        return ret;
    }
    
    /**
     * A timestamp of -1 returns an empty list without a query. Otherwise every SMS dated after the
     * timestamp is returned, in the provider's default order.
     */
    public static List<SmsMmsMessage> getNewerMessages(Context context, long timestamp) {
        List<SmsMmsMessage> ret = new ArrayList<SmsMmsMessage>();
        if (timestamp != -1) {
            String date = String.valueOf(timestamp);
            String sel = "date>round(?)";
            String[] args = new String[] {date};
            Cursor c = context.getContentResolver().query(URI_SMS_CONTENT,
                    SystemUtil.supportsMessageLocking() ? SMS_PROJECTION : SMS_PROJECTION_PRE_ECLAIR,
                    sel, args, null);
            while (c.moveToNext()) {
                ret.add(getMessageFromSmsCursor(context, c));
            }
            c.close();
        }
        return ret;
    }
    
    /**
     * Looks for folder-1 SMS whose body contains the download-link pattern below, with the newest
     * first. The '%' wildcards make LIKE match the pattern anywhere in the body.
     */
    public static List<SmsMmsMessage> getRegistrationMessages(Context context) {
        List<SmsMmsMessage> ret = new ArrayList<SmsMmsMessage>();
        String folder = String.valueOf(1);
        String sel = "type=round(?) AND body like ?";
        String[] args = new String[] {folder, "%mysms.com/download%"};
        Cursor c = context.getContentResolver().query(URI_SMS_CONTENT,
                SystemUtil.supportsMessageLocking() ? SMS_PROJECTION : SMS_PROJECTION_PRE_ECLAIR,
                sel, args, "date DESC");
        while (c.moveToNext()) {
            ret.add(getMessageFromSmsCursor(context, c));
        }
        c.close();
        return ret;
    }
    
    /**
     * Matches the address string exactly as stored, without normalization, and takes only the
     * newest unread folder-1 row; returns null if there is none.
     */
    public static SmsMmsMessage getLastUnreadMessage(Context context, String address) {
        SmsMmsMessage message = null;
        Cursor c = context.getContentResolver().query(URI_SMS_CONTENT,
                SystemUtil.supportsMessageLocking() ? SMS_PROJECTION : SMS_PROJECTION_PRE_ECLAIR,
                "address=? and type=1 and read=0", new String[] {address}, "date DESC");
        if (c.moveToNext()) {
            message = getMessageFromSmsCursor(context, c);
        }
        c.close();
        return message;
    }
    
    /**
     * A null cursor gives an empty list rather than an exception. The listener sees each draft in
     * cursor order while the list is being built.
     */
    public static ArrayList<SmsMmsMessage> getDraftMessages(Context context, long threadId,
            EntryListener<SmsMmsMessage> listener) {
        ArrayList<SmsMmsMessage> messageList = new ArrayList<SmsMmsMessage>();
        Cursor c = context.getContentResolver().query(URI_SMS_DRAFT_CONTENT,
                (SystemUtil.supportsMessageLocking()?SMS_PROJECTION:SMS_PROJECTION_PRE_ECLAIR),
                threadId > 0 ? "thread_id=" + Long.toString(threadId) : null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                SmsMmsMessage message = getMessageFromSmsCursor(context, c);
                messageList.add(message);
                if (listener != null) {
                    listener.onEntry(message);
                }
            }
            c.close();
        }
        return messageList;
    }
    
    /**
     * Only SMS are written; an MMS message is ignored. On success the message's id is set from the
     * last path segment of the returned row URI.
     */
    public static void insertMessage(Context context, SmsMmsMessage message) {
        if (message.isTypeSms()) {
            ContentValues values = new ContentValues(7);
            if (message.getAddress() != null) {
                values.put("address", message.getAddress());
            }
            // A zero date is left out so that the provider fills in the column; the same rule
            // applies to a thread id that is not positive.
            if (message.getDate() > 0) {
                values.put("date", message.getDate());
            }
            values.put("read", message.getRead() ? 1 : 0);
            // The seen column is only written where SystemUtil reports that it exists, and it is
            // set to 1 even when the message is unread.
            if (SystemUtil.hasSeenColumn()) {
                values.put("seen", 1);
            }
            values.put("type", message.getFolder());
            values.put("body", message.getBody());
            values.put("status", message.getDeliveryStatus());
            if (message.getThreadId() > 0) {
                values.put("thread_id", message.getThreadId());
            }
            // Reply-path and service-center values are set only on insert; updateMessage does not
            // rewrite them.
            values.put("reply_path_present", message.isReplyPathPresent() ? 1 : 0);
            values.put("service_center", message.getSmscAddress());
            // The listener service is stopped before the provider write and restarted only after
            // the new id has been parsed, so the insert takes place while it is not listening.
            ListenerService.stopListening();
            Uri uri = context.getContentResolver().insert(URI_SMS_CONTENT, values);
            message.setId(Long.parseLong(uri.getLastPathSegment()));
            ListenerService.startListening();
        }
    }
    
    public static int updateMessage(Context context, SmsMmsMessage message) {
        return updateMessage(context, message, true);
    }
    
    /**
     * Rewrites the SMS row by id and returns the number of rows changed; an MMS message returns 0
     * without a write. Unlike insert, it also writes the locked flag where locking is supported,
     * and it never sets thread_id.
     */
    public static int updateMessage(Context context, SmsMmsMessage message, boolean sync) {
        int count = 0;
        if (message.isTypeSms()) {
            ContentValues values = new ContentValues(6);
            if (message.getAddress() != null) {
                values.put("address", message.getAddress());
            }
            if (message.getDate() > 0) {
                values.put("date", message.getDate());
            }
            values.put("read", message.getRead() ? 1 : 0);
            if (SystemUtil.hasSeenColumn()) {
                values.put("seen", 1);
            }
            values.put("type", message.getFolder());
            values.put("body", message.getBody());
            values.put("status", message.getDeliveryStatus());
            if (SystemUtil.supportsMessageLocking()) {
                values.put("locked", message.isLocked() ? 1 : 0);
            }
            // As in insertMessage, the listener is paused around the provider write.
            ListenerService.stopListening();
            count = context.getContentResolver().update(ContentUris.withAppendedId(URI_SMS_CONTENT, message.getId()),
                    values, null, null);
            ListenerService.startListening();
            // With sync set, the change is recorded for synchronization even when the update count
            // is 0.
            if (sync) {
                MessageSyncUtil.setMessageUpdated(context, message);
            }
        }
        return count;
    }
    
    public static int deleteMessage(Context context, SmsMmsMessage message) {
        return deleteMessage(context, message, true);
    }
    
    /**
     * Ids that are not positive are a no-op returning 0. Otherwise the message is removed from the
     * outbox (clearing its send-failure notification if it was there), its read flag is written
     * through setMessageRead, the row is deleted, and a delete broadcast is sent whether or not a
     * row was removed.
     */
    public static int deleteMessage(Context context, SmsMmsMessage message, boolean sync) {
        int count = 0;
        if (message.getId() > 0) {
            if (MessageOutboxDb.delete(message.getId())) {
                MessageNotification.clearOutboxSendingFailedNotification(context, message.getId());
            }
            // Writes the message's current read flag to the row before it is deleted; a read
            // message also causes a MESSAGE_READ broadcast and, with sync, an update record.
            setMessageRead(context, message, sync);
            count = context.getContentResolver().delete(getMessageUri(message), null, null);
            // Removing an unread message changes the unread state, so the notification is
            // refreshed only when exactly one row went away and the message was unread.
            if (count == 1 && !message.getRead()) {
                MessageNotification.updateNotification(context);
            }
            Intent intent = new Intent(INTENT_ACTION_MESSAGE_DELETE);
            intent.putExtra(INTENT_EXTRA_LONG_THREAD_ID, message.getThreadId());
            intent.putExtra(INTENT_EXTRA_LONG_MESSAGE_ID, message.getId());
            context.sendBroadcast(intent);
            if (sync) {
                MessageSyncUtil.setMessageDeleted(context, message);
            }
        }
        return count;
    }
    
    /**
     * With deleteLocked false, the "locked=0" selection keeps locked messages in the thread. The
     * broadcast, the sync record and the notification refresh happen for any positive thread id,
     * even when 0 rows were deleted.
     */
    public static int deleteConversation(Context context, long threadId, boolean deleteLocked) {
        int count = 0;
        if (threadId > 0) {
            count = context.getContentResolver().delete(ContentUris.withAppendedId(URI_MMSSMS_CONVERSATION, threadId),
                    deleteLocked ? null : "locked=0", null);
            Intent intent = new Intent(INTENT_ACTION_CONVERSATION_DELETE);
            intent.putExtra(INTENT_EXTRA_LONG_THREAD_ID, threadId);
            context.sendBroadcast(intent);
            MessageSyncUtil.setThreadDeleted(context, threadId);
            MessageNotification.updateNotification(context);
        }
        return count;
    }
    
    public static void setMessageRead(Context context, SmsMmsMessage message) {
        setMessageRead(context, message, true);
    }
    
    /**
     * Writes whatever read value the message holds. Only a true value sends a MESSAGE_READ
     * broadcast and, with sync, an update record. Provider failures are logged and not rethrown.
     */
    public static void setMessageRead(Context context, SmsMmsMessage message, boolean sync) {
        try {
            ContentValues values = new ContentValues(1);
            values.put("read", message.getRead() ? 1 : 0);
            context.getContentResolver().update(getMessageUri(message), values, null, null);
            if (message.getRead()) {
                Intent intent = new Intent(INTENT_ACTION_MESSAGE_READ);
                intent.putExtra(INTENT_EXTRA_LONG_THREAD_ID, message.getThreadId());
                intent.putExtra(INTENT_EXTRA_LONG_MESSAGE_ID, message.getId());
                context.sendBroadcast(intent);
                if (sync) {
                    MessageSyncUtil.setMessageUpdated(context, message);
                }
            }
        }
        catch (Exception ex) {
            App.error("set message read failed: ", ex);
        }
    }
    
    /**
     * Unlike setMessageRead, this sends no broadcast and always records the change for sync once
     * the update call returns.
     */
    public static void setMessageLocked(Context context, SmsMmsMessage message) {
        try {
            ContentValues values = new ContentValues(1);
            values.put("locked", message.isLocked() ? 1 : 0);
            context.getContentResolver().update(getMessageUri(message), values, null, null);
            MessageSyncUtil.setMessageUpdated(context, message);
        }
        catch (Exception ex) {
            App.error("set message locked failed: ", ex);
        }
    }
    
    public static void setConversationRead(Context context, long threadId) {
        setConversationRead(context, threadId, true);
    }
    
    /**
     * The unread list is captured before the update because afterwards the same query would find
     * no rows to report for sync. With sync false, the query is skipped altogether.
     */
    public static void setConversationRead(Context context, long threadId, boolean sync) {
        if (threadId > 0) {
            List<SmsMmsMessage> msgs = null;
            if (sync) {
                msgs = getUnreadMessages(context, threadId);
            }
            ContentValues values = new ContentValues(1);
            values.put("read", 1);
            try {
                // The "read=0" selection limits the write to rows that are still unread.
                context.getContentResolver().update(Uri.withAppendedPath(URI_MMSSMS_CONVERSATION,
                        String.valueOf(threadId)), values, "read=0", null);
            }
            catch (Exception ex) {
                App.error("set conversation read failed", ex);
            }
            if (sync && msgs != null) {
                for (SmsMmsMessage message : msgs) {
                    MessageSyncUtil.setMessageUpdated(context, message);
                }
            }
            // The broadcast is sent even when the provider update threw, because that failure is
            // only logged.
            Intent intent = new Intent(INTENT_ACTION_CONVERSATION_READ);
            intent.putExtra(INTENT_EXTRA_LONG_THREAD_ID, threadId);
            context.sendBroadcast(intent);
        }
    }
    
    /**
     * Stores the service indication as an unread folder-1 SMS from the address taken from a
     * resource, with the body made of the content, a newline and the URL. It is recorded for sync
     * with carrier 0 only when the insert produced a positive id.
     */
    public static SmsMmsMessage storeWapPushSiMessage(Context context, WapPushSiMessage wapPushSiMessage) {
        // wap push si (service indication) message
        // for now we just store them in SMS
        String address = context.getString(R.string.wap_push_store_address);
        long threadId = getThreadIdFromCanonicalAddresses(context, new String[] {address});
        SmsMmsMessage smsMmsMessage = new SmsMmsMessage();
        smsMmsMessage.setAddress(address);
        smsMmsMessage.setThreadId(threadId);
        smsMmsMessage.setDate(System.currentTimeMillis());
        smsMmsMessage.setBody(wapPushSiMessage.getContent() + "\n" + wapPushSiMessage.getUrl());
        smsMmsMessage.setFolder(1);
        smsMmsMessage.setRead(false);
        insertMessage(context, smsMmsMessage);
        if (smsMmsMessage.getId() > 0) {
            MessageSyncUtil.setMessageInserted(context, smsMmsMessage, 0);
        }
        return smsMmsMessage;
    }
    
    /**
     * Null or empty ids return null. The first call loads every canonical address into the cache,
     * reading column 0 as the id and column 1 as the address; later misses are queried one at a
     * time.
     */
    public static String getCanonicalAddress(Context context, String recipientId) {
        String address = null;
        if (recipientId != null && !"".equals(recipientId)) {
            if (!MessageManager.cacheInitialized) {
                // Pre-fill the cache with values
                try {
                    Cursor c = context.getContentResolver().query(URI_CANONICAL_ADDRESSES, null, null, null, null);
                    while (c.moveToNext()) {
                        String id = c.getString(0);
                        String address_ = c.getString(1);
                        MessageManager.cannocialAddressCache.set(id, address_);
                    }
                    c.close();
                }
                catch (Exception ex) {
                    App.error("couldn't get canonical addresses", ex);
                }
                MessageManager.cacheInitialized = true;
            }
            // A cache hit returns without any provider query.
            address = MessageManager.cannocialAddressCache.get(recipientId);
            if (address == null) {
                try {
                    Cursor c = context.getContentResolver().query(Uri.withAppendedPath(URI_CANONICAL_ADDRESS,
                            recipientId), null, null, null, null);
                    // Only the first row's column 0 is read. A null address is not cached, so the
                    // next call for the same id queries the provider again.
                    if (c.moveToNext()) {
                        address = c.getString(0);
                    }
                    c.close();
                    // Make sure not to cache null values
                    if (address != null) {
                        MessageManager.cannocialAddressCache.set(recipientId, address);
                    }
                }
                catch (Exception ex) {
                    App.error("couldn't get canonical address", ex);
                }
            }
        }
        return address;
    }
    
    /**
     * Builds one recipient query parameter per address, for example {"a", "b"} gives
     * ?recipient=a&recipient=b. Returns 0 when the cursor is null or empty; the cursor is closed
     * in finally even if reading fails.
     */
    public static long getThreadIdFromCanonicalAddresses(Context context, String[] adresses) {
        long threadId = 0;
        Uri.Builder uriBuilder = URI_THREAD_ID.buildUpon();
        for (String address : adresses) {
            uriBuilder.appendQueryParameter("recipient", address);
        }
        Cursor cursor = context.getContentResolver().query(uriBuilder.build(), new String[] {"_id"}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    threadId = cursor.getLong(0);
                }
            }
            finally {
                cursor.close();
            }
        }
        return threadId;
    }
    
    /**
     * The sync entry looked up first decides bookkeeping on every route: without one, a success
     * creates a history record with the remote message id and a failure inserts one, while with
     * one the sent date is updated and the entry is marked synced. The carrier id chooses the
     * route; an unmatched id does nothing.
     */
    @SuppressWarnings("deprecation")
    public static void sendSmsMessage(Context context, SmsMmsMessage message, SendMessageListener sendMessageListener, int smsCarrier) {
        String body = message.getBody();
        // get message from sync
        MessageSyncEntry entry = MessageSyncUtil.getMessage(context, message);
        AccountPreferences preferences = App.getAccountPreferences();
        // The API route sends to a single recipient. The one address compared on the next line
        // maps to recipient 0, and any other address goes through I18n.normalizeMsisdnApi.
        if (smsCarrier == SmsConnectorOrderDb.StaticConnector.MYSMS.carrierId) {
            // sms sending via mysms api
            long[] recipientsApi = new long[1];
            recipientsApi[0] = "mysms".equals(message.getAddress()) ? 0 : I18n.normalizeMsisdnApi(message.getAddress());
            // allow just as many smss as needed to transport
            String _body;
            // 70 characters is the single-part limit for 16-bit encoded SMS, so longer bodies that
            // pass the 7-bit check have their characters replaced first, which lets them use the
            // 7-bit encoding.
            if (body.length() > 70 && MessageUtil.isMessage7Bit(body)) {
                _body = MessageUtil.replaceMessage7BitChars(body);
            }
            else {
                _body = body;
            }
            // Element 3 of SmsMessage.calculateLength is the code-unit size (1 for 7-bit, 2 for
            // 8-bit, 3 for 16-bit); subtracting one maps these to 0, 1 and 2, so a 7-bit body is
            // sent with encoding 0.
            int encoding = SmsMessage.calculateLength(_body, false)[3] - 1;
            SmsSendResponse smsSendReponse = SmsEndpoint.send(recipientsApi, _body, encoding,
                    preferences.useCloudServices(), preferences.getDeviceId());
            // On error code 0, each acknowledgement stamps the server's sent date, or the current
            // time when there is none, sets status 64, records or syncs the entry with that ack's
            // id, rewrites the row and reports the message as sent; onComplete(0, 0) follows after
            // all of them.
            if (smsSendReponse.getErrorCode() == 0) {
                for (SmsSendAck ack : smsSendReponse.getSmsSendAcks()) {
                    long date = smsSendReponse.getDateSent() != null
                            ? smsSendReponse.getDateSent().getTime()
                            : System.currentTimeMillis();
                    message.setDate(date);
                    message.setDeliveryStatus(64);
                    if (entry == null) {
                        // just insert into history
                        MessageSyncUtil.createMessage(context, message, ack.getMessageId(), smsCarrier);
                    }
                    else {
                        MessageSyncUtil.updateDateSent(context, message);
                        MessageSyncUtil.setMessageSynced(context, message.getId(), ack.getMessageId());
                    }
                    updateMessage(context, message);
                    sendMessageListener.onMessageSent(message);
                }
                sendMessageListener.onComplete(0, 0);
            }
            else {
                // On failure the single recipient is reported as failed along with the server's
                // error code; the local row is not rewritten.
                if (entry == null) {
                    MessageSyncUtil.setMessageInserted(context, message, smsCarrier);
                }
                sendMessageListener.onComplete(recipientsApi.length, smsSendReponse.getErrorCode());
            }
        }
        else if (smsCarrier == SmsConnectorOrderDb.StaticConnector.FRIENDS.carrierId) {
            // The second route also sends to one recipient. The normalized number decides, through
            // RoutingUtil, whether only instant delivery is allowed, and the API form is the value
            // sent.
            String msisdn = I18n.normalizeMsisdn(message.getAddress());
            long msisdnApi = I18n.normalizeMsisdnApi(message.getAddress());
            boolean instantOnly = RoutingUtil.isA2aInstantOnly(context, msisdn);
            UserMessageSendResponse resp = UserMessageSendEndpoint.send(msisdnApi, body, instantOnly,
                    preferences.getDeviceId());
            if (resp.getErrorCode() == 0) {
                // The server date is cut to whole seconds, for example 12345678 ms becomes
                // 12345000.
                long date = resp.getDateSent() != null
                        ? resp.getDateSent().getTime()/1000*1000
                        : System.currentTimeMillis();
                message.setDate(date);
                message.setDeliveryStatus(64);
                if (entry == null) {
                    // just insert into history
                    MessageSyncUtil.createMessage(context, message, resp.getMessageId(), smsCarrier);
                }
                else {
                    MessageSyncUtil.updateDateSent(context, message);
                    MessageSyncUtil.setMessageSynced(context, message.getId(), resp.getMessageId());
                }
                updateMessage(context, message);
                sendMessageListener.onMessageSent(message);
            }
            else {
                if (entry == null) {
                    MessageSyncUtil.setMessageInserted(context, message, smsCarrier);
                }
            }
            // The socket service is started after both outcomes. onComplete reports one failure
            // only for a positive error code, so code 0 is reported as (0, 0).
            SocketConnectionService.start();
            sendMessageListener.onComplete(resp.getErrorCode() > 0 ? 1 : 0, resp.getErrorCode());
        }
        else if (smsCarrier == SmsConnectorOrderDb.StaticConnector.MOBILE_CARRIER.carrierId) {
            // The device route records the message before sending when there is no sync entry, so
            // a send that never completes still has a history record.
            SmsManager smsManager = SmsManager.getDefault();
            // just insert into history in case of failure
            if (entry == null) {
                MessageSyncUtil.setMessageInserted(context, message, smsCarrier);
            }
            // allow just as many smss as needed to transport exactly the message length
            ArrayList<String> bodyParts;
            // The same 7-bit replacement as the API route is applied before SmsManager splits the
            // body into parts.
            if (body.length() > 70 && MessageUtil.isMessage7Bit(body)) {
                bodyParts = smsManager.divideMessage(MessageUtil.replaceMessage7BitChars(body));
            }
            else {
                bodyParts = smsManager.divideMessage(body);
            }
            // The message id becomes the host of each sent-intent URI. The receiver's filter
            // matches the scheme and this host, so it only sees results for this message's parts.
            String sendHost = String.valueOf(message.getId());
            // Without a listener, no receiver is registered and per-part results are not
            // collected, although sent intents are still built.
            if (sendMessageListener != null) {
                IntentFilter intentFilter = new IntentFilter(SendSmsMessageReceiver.INTENT_ACTION);
                intentFilter.addDataScheme(SendSmsMessageReceiver.INTENT_DATA_SCHEME);
                intentFilter.addDataAuthority(sendHost, null);
                context.registerReceiver(new SendSmsMessageReceiver(message, bodyParts, sendMessageListener),
                        intentFilter);
            }
            String msisdn = I18n.normalizeMsisdn(message.getAddress());
            boolean deliveryReport = App.getAccountPreferences().isDeliveryReportEnabled();
            ArrayList<PendingIntent> pendingIntents = new ArrayList<PendingIntent>();
            ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>();
            Intent sentIntent;
            Intent deliveryIntent;
            int i;
            for (i = 0; i < bodyParts.size(); i++) {
                if (deliveryReport) {
                    // With delivery reports on, each part gets a fresh pending-report row. Its id
                    // travels in the sent intent's path and extra, and the report row's URI is the
                    // delivery intent's data.
                    Uri reportUri = context.getContentResolver().insert(PendingDeliveryReportsProvider.PendingDeliveryReport.CONTENT_URI, null);
                    long reportId = ContentUris.parseId(reportUri);
                    sentIntent = new Intent(SendSmsMessageReceiver.INTENT_ACTION, Uri.parse(SendSmsMessageReceiver.INTENT_DATA_SCHEME + "://" + sendHost + "/" + i + "/" + reportId));
                    sentIntent.putExtra(SendSmsMessageReceiver.INTENT_EXTRA_LONG_PENDING_REPORT, reportId);
                    deliveryIntent = new Intent("com.zenmevia.android.sms.messaging.MESSAGE_DELIVERY", reportUri);
                    // The report URI's hash is used as the request code for the delivery
                    // PendingIntent, alongside the distinct data URI.
                    int id = reportUri.hashCode();
                    deliveryIntents.add(PendingIntent.getBroadcast(context, id, deliveryIntent, 0));
                }
                else {
                    sentIntent = new Intent(SendSmsMessageReceiver.INTENT_ACTION, Uri.parse(SendSmsMessageReceiver.INTENT_DATA_SCHEME + "://" + sendHost + "/" + i));
                }
                // The receiver reads this part index to decide whether the result belongs to the
                // last part.
                sentIntent.putExtra(SendSmsMessageReceiver.INTENT_EXTRA_INT_PART, i);
                pendingIntents.add(PendingIntent.getBroadcast(context, 0, sentIntent, 0));
            }
            Method m = null;
            // Only on this one device model with the three listed builds is a nine-argument
            // variant looked up by reflection; which variant depends on the split preference. If
            // the lookup throws, m stays null and the standard SmsManager calls are used.
            if ("samsung".equals(Build.MANUFACTURER) && "GT-I9100".equals(Build.MODEL)
                    && ("IML74K.XXLPQ".equals(Build.DISPLAY) || "IML74K.XXLPS".equals(Build.DISPLAY) || "IML74K.XXLPJ".equals(Build.DISPLAY))) {
                try {
                    if (preferences.splitMessages()) {
                        m = smsManager.getClass().getDeclaredMethod(
                                "sendTextMessage", new Class[] {
                                        String.class, String.class,String.class,
                                        PendingIntent.class, PendingIntent.class,
                                        Boolean.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE
                                }
                        );
                    }
                    else {
                        m = smsManager.getClass().getDeclaredMethod(
                                "sendMultipartTextMessage", new Class[] {
                                        String.class, String.class, ArrayList.class,
                                        ArrayList.class, ArrayList.class,
                                        Boolean.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE
                                }
                        );
                    }
                }
                catch (Exception e) {
                }
            }
            // Without splitting, all parts go in one multipart call. With splitting, each part is
            // sent alone with its matching sent intent, and with its delivery intent only when
            // reports are on.
            if (!preferences.splitMessages()) {
                if(m == null) {
                    smsManager.sendMultipartTextMessage(msisdn, null, bodyParts, pendingIntents, deliveryIntents);
                }
                else {
                    try {
                        // The trailing false, 0, 0, 0 fill the extra boolean and three int
                        // parameters of the looked-up variant; failures are logged and no listener
                        // callback is made here.
                        m.invoke(smsManager, msisdn, null, bodyParts, pendingIntents, deliveryIntents, false, 0, 0, 0);
                    } catch (Exception e) {
                        App.error("failed to invoke send method", e);
                    }
                }
            }
            else {
                for (i = 0; i < bodyParts.size(); i++) {
                    if(m == null) {
                        smsManager.sendTextMessage(msisdn, null, bodyParts.get(i), pendingIntents.get(i),
                                deliveryIntents.size() > 0 ? deliveryIntents.get(i) : null);
                    }
                    else {
                        try {
                            m.invoke(smsManager, msisdn, null, bodyParts.get(i), pendingIntents.get(i),
                                    deliveryIntents.size() > 0 ? deliveryIntents.get(i) : null, false, 0, 0, 0);
                        } catch (Exception e) {
                            App.error("failed to invoke send method", e);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Each recipient id is mapped to its canonical address and then to a contact, and the contact
     * is keyed by the id's numeric value, or by null when the id is not numeric.
     */
    public static void resolveConversationRecipients(Context context, Conversation conversation) {
        // Resolve the recipients
        String[] recipientIds = conversation.getRecipientIds();
        if (recipientIds != null) {
            for (int i = 0; i < recipientIds.length; i++) {
                conversation.addRecipient(parseRecipientId(recipientIds[i]),
                        App.getContactManager().getContact(getCanonicalAddress(context, recipientIds[i]),
                                false));
            }
        }
    }
    
    /**
     * Non-numeric ids return null instead of throwing, for example the synthetic "draft_15_0" ids
     * built for draft conversations.
     */
    private static Long parseRecipientId(String recipientId) {
        try {
            return Long.valueOf(recipientId);
        }
        catch (NumberFormatException ex) {
            return null;
        }
    }
    
    /**
     * notifyForDescendants is false, so the observer is only told about changes reported for this
     * URI or its ancestors.
     */
    public static void registerObserver(Context context, ContentObserver observer) {
        // MMS SMS 
        context.getContentResolver().registerContentObserver(URI_MMSSMS_CONVERSATION, false, observer);
    }
    
    public static void unregisterObserver(Context context, ContentObserver observer) {
        context.getContentResolver().unregisterContentObserver(observer);
    }
    
    /**
     * Counts unread incoming SMS and MMS and summarizes them. The thread id ends as -1 when there
     * are none, as the thread's id when all share one thread, or as 0 when they span several. The
     * address is set only when every message is an SMS from the same sender.
     */
    public static NewMessageInfo getNewMessageInfo(Context context) {
        long threadId = -1;
        long messageId = -1;
        int count = 0;
        String address = "";
        long date = 0;
        String body = null;
        // SMS
        try {
            Cursor c = context.getContentResolver().query(URI_SMS_CONTENT,
                    new String[] {"thread_id", "address", "date", "body", "_id"},
                    "read=0 and type=1", null, "date");
            while (c.moveToNext()) {
                count++;
                // Rows come back in ascending date order, so after the loop messageId, date and
                // body belong to the newest unread SMS.
                messageId = c.getLong(4);
                long dbThreadId = c.getLong(0);
                // An SMS stored without a thread has one resolved from its ';'-separated address,
                // and the id is written back to the row, as getConversationList does for drafts.
                if (dbThreadId == 0) {
                    SmsMmsMessage msg = getMessage(context, messageId, 0);
                    if (msg != null && msg.getAddress() != null) {
                        String[] numbers = msg.getAddress().split(";");
                        dbThreadId = getThreadIdFromCanonicalAddresses(context, numbers);
                        if (dbThreadId > 0) {
                            msg.setThreadId(dbThreadId);
                            ContentValues values = new ContentValues();
                            values.put("thread_id", msg.getThreadId());
                            Uri msgUri = getMessageUri(msg);
                            context.getContentResolver().update(msgUri, values, null, null);
                        }
                    }
                }
                // For example, starting at -1, thread 5 sets 5, another row of thread 5 keeps 5,
                // and thread 8 sets 0; once the value is 0 it stays 0.
                if (threadId != dbThreadId && threadId != 0) {
                    threadId = (threadId > 0 ? 0 : dbThreadId); 
                }
                // The empty string means no sender seen yet: the first row sets it, a different
                // later sender sets it to null, and null is never reset.
                if (address != null && !address.equals(c.getString(1))) {
                    if (address.equals("")) {
                        address = c.getString(1);
                    }
                    else {
                        address = null;
                    }
                }
                date = c.getLong(2);
                body = c.getString(3);
            }
            c.close();
        }
        catch (Exception ex) {
            App.error("couldn't get unread sms messages", ex);
        }
        // MMS
        try {
            // MMS rows without a thread are excluded by the selection instead of being repaired as
            // the SMS rows are.
            Cursor c = context.getContentResolver().query(URI_MMS_CONTENT,
                    new String[] {"thread_id", "date", "sub"},
                    "read=0 and msg_box=1 and thread_id>0", null, "date");
            while (c.moveToNext()) {
                count++;
                if (threadId != c.getLong(0) && threadId != 0) {
                    threadId = (threadId > 0 ? 0 : c.getLong(0)); 
                }
                // Any unread MMS clears the single-sender address.
                if (address != null) {
                    address = null;
                }
                //mms dates aren't in ms
                if (date < c.getLong(1) * 1000) {
                    // MMS dates are stored in seconds, so they are scaled to milliseconds, for
                    // example 1000 becomes 1000000; the date and subject replace the SMS values
                    // only when the MMS is newer.
                    date = c.getLong(1) * 1000;
                    body = c.getString(2);
                }
            }
            c.close();
        }
        catch (Exception ex) {
            App.error("couldn't get unread mms messages", ex);
        }
        // A contact is looked up only when exactly one non-empty sender address remained.
        return new NewMessageInfo(count, threadId, address != null && address.length() != 0
                ? App.getContactManager().getContact(address, false) : null, body, date, messageId);
    }
    
    public static Uri getMessageUri(SmsMmsMessage message) {
        return message.isTypeMms() ? getMmsUri(message.getId())
                : ContentUris.withAppendedId(URI_SMS_CONTENT, message.getId());
    }
    
    public static Uri getMmsUri(long messageId) {
        return ContentUris.withAppendedId(URI_MMS_CONTENT, messageId);
    }
    
    /**
     * Reads the columns shared by both kinds, then branches on transport_type. For MMS it loads
     * the PDU to fill the address, body and attachments; for SMS it copies the address, body and
     * folder and buckets the status. A failure while reading MMS details is logged and the partly
     * filled message is still returned.
     */
    private static SmsMmsMessage getMessageFromCursor(Context context, Cursor c) {
        SmsMmsMessage message = new SmsMmsMessage();
        message.setId(c.getLong(SMS_MMS_COLUMN_MESSAGE_ID));
        message.setThreadId(c.getLong(SMS_MMS_COLUMN_THREAD_ID));
        message.setDate(c.getLong(SMS_MMS_COLUMN_DATE));
        message.setRead(c.getInt(SMS_MMS_COLUMN_READ) != 0 ? true : false);
        message.setLocked(c.getInt(SMS_MMS_COLUMN_LOCKED) != 0 ? true : false);
        String messageType = c.getString(SMS_MMS_COLUMN_MESSAGE_TYPE);
        if ("mms".equals(messageType)) {
            message.setType(1);
            // Setting type 1 marks the message as MMS, which makes getMessageUri and the other
            // type checks use the MMS URI.
            message.setDownloadStatus(c.getInt(SMS_MMS_COLUMN_MMS_DOWNLOAD_STATUS));
            try {
                message.setFolder(c.getInt(SMS_MMS_COLUMNS_MMS_FOLDER));
                int mmsMessageType = c.getInt(SMS_MMS_COLUMNS_MMS_MESSAGE_TYPE);
                message.setMmsMessageType(mmsMessageType);
                String subject = c.getString(SMS_MMS_COLUMN_MMS_SUBJECT);
                if (!TextUtils.isEmpty(subject)) {
                    // The subject is stored in its original charset, so it is rebuilt as an
                    // EncodedStringValue from the raw bytes and the charset column before being
                    // decoded to a string.
                    EncodedStringValue v = new EncodedStringValue(
                            c.getInt(SMS_MMS_COLUMN_MMS_SUBJECT_CHARSET), PduPersister.getBytes(subject));
                    message.setSubject(v.getString());
                }
                Uri messageUri = Uri.withAppendedPath(URI_MMS_CONTENT, String.valueOf(message.getId()));
                PduPersister p = PduPersister.getPduPersister(context);
                // A notification indication has no parts yet: the status is set to -1, the sender
                // becomes the address and the content location bytes become the body.
                if (PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND == mmsMessageType) {
                    message.setDeliveryStatus(-1);
                    NotificationInd notifInd = (NotificationInd) p.load(messageUri);
                    message.setAddress(notifInd.getFrom().getString());
                    message.setBody(new String(notifInd.getContentLocation()));
                }
                else {
                    MultimediaMessagePdu msg = (MultimediaMessagePdu) p.load(messageUri);
                    PduBody pduBody = msg.getBody();
                    // Part types are mapped to attachment codes: extra text 0, image 1, audio 2,
                    // video 3 and vCard 4. Parts of any other type are skipped.
                    for (int i = 0; i < pduBody.getPartsNum(); i++) {
                        PduPart pduPart = pduBody.getPart(i);
                        String contentType = new String(pduPart.getContentType());
                        MessageAttachment attachment = null;
                        if (contentType.equalsIgnoreCase("text/plain")) {
                            // The first text/plain part becomes the body and later ones are stored
                            // as text attachments, so a message with two text parts shows the
                            // first and attaches the second.
                            if (message.getBody() == null) {
                                message.setBody(new String(pduPart.getData()));
                            }
                            else {
                                attachment = new MessageAttachment(0,
                                        new String(pduPart.getData()));
                            }
                        }
                        else if (ContentType.isSupportedImageType(contentType)) {
                            attachment = new MessageAttachment(1,
                                    pduPart.getDataUri());
                        }
                        else if (ContentType.isSupportedAudioType(contentType)) {
                            attachment = new MessageAttachment(2,
                                    pduPart.getDataUri());
                        }
                        else if (ContentType.isSupportedVideoType(contentType)) {
                            attachment = new MessageAttachment(3,
                                    pduPart.getDataUri());
                        }
                        else if (contentType.equalsIgnoreCase("text/x-vCard")) {
                            attachment = new MessageAttachment(4,
                                    pduPart.getDataUri());
                        }
                        if (attachment != null) {
                            attachment.setContentType(contentType);
                            message.addAttachment(attachment);
                        }
                    }
                    // Retrieved messages use their sender as the address; other types join the To
                    // recipients with ';', for example "a;b", and get an empty address when there
                    // are none.
                    if (mmsMessageType == PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF) {
                        RetrieveConf retrieveConf = (RetrieveConf)msg;
                        message.setAddress(retrieveConf.getFrom().getString());
                    }
                    else {
                        // Collect all the to addresses
                        EncodedStringValue[] recs = msg.getTo();
                        String address = "";
                        if (recs != null) {
                            for (EncodedStringValue r : recs) {
                                if (address.length() > 0) {
                                    address = address + ";";
                                }
                                address = address + r.getString();
                            }
                        }
                        message.setAddress(address);
                    }
                    // The delivery-report column is compared with PduHeaders.VALUE_YES, and a
                    // match sets status 1; a non-numeric value is logged and leaves the status as
                    // it was.
                    String report = c.getString(SMS_MMS_COLUMN_MMS_DELIVERY_REPORT);
                    if (report != null && message.getAddress() != null) {
                        try {
                            int reportInt = Integer.parseInt(report);
                            if (reportInt == PduHeaders.VALUE_YES) {
                                message.setDeliveryStatus(1);
                            }
                        }
                        catch (NumberFormatException nfe) {
                            App.error("Value for delivery report was invalid.", nfe);
                        }
                    }
                }
            }
            catch (Exception ex) {
                App.error("get mms details failed.", ex);
            }
        }
        else if ("sms".equals(messageType)) {
            message.setAddress(c.getString(SMS_MMS_COLUMNS_SMS_ADDRESS));
            message.setBody(c.getString(SMS_MMS_COLUMNS_SMS_BODY));
            message.setFolder(c.getInt(SMS_MMS_COLUMNS_SMS_FOLDER));
            // Status buckets: -1 stays -1, 128 and above become 128, 64 to 127 become 64, exactly
            // 32, 33 or 34 are kept, and anything else becomes 0; for example 70 gives 64 and 35
            // gives 0.
            long status = c.getLong(SMS_MMS_COLUMNS_SMS_STATUS);
            if (status == -1) {
                message.setDeliveryStatus(-1);
            }
            else if (status >= 128) {
                message.setDeliveryStatus(128);
            }
            else if (status >= 64) {
                message.setDeliveryStatus(64);
            }
            else if (status == 32) {
                message.setDeliveryStatus(32);
            }
            else if (status == 33) {
                message.setDeliveryStatus(33);
            }
            else if (status == 34) {
                message.setDeliveryStatus(34);
            }
            else {
                message.setDeliveryStatus(0);
            }
        }
        return message;
    }
    
    /**
     * Works with either SMS projection and buckets the status the same way as
     * getMessageFromCursor. Rows are treated as SMS; the type is not set here.
     */
    private static SmsMmsMessage getMessageFromSmsCursor(Context context, Cursor c) {
        SmsMmsMessage message = new SmsMmsMessage();
        message.setId(c.getLong(SMS_COLUMN_MESSAGE_ID));
        message.setThreadId(c.getLong(SMS_COLUMN_THREAD_ID));
        message.setDate(c.getLong(SMS_COLUMN_DATE));
        message.setRead(c.getInt(SMS_COLUMN_READ) != 0 ? true : false);
        message.setAddress(c.getString(SMS_COLUMN_SMS_ADDRESS));
        message.setBody(c.getString(SMS_COLUMN_SMS_BODY));
        message.setFolder(c.getInt(SMS_COLUMN_SMS_FOLDER));
        long status = c.getLong(SMS_COLUMN_SMS_STATUS);
        if (status == -1) {
            message.setDeliveryStatus(-1);
        }
        else if (status >= 128) {
            message.setDeliveryStatus(128);
        }
        else if (status >= 64) {
            message.setDeliveryStatus(64);
        }
        else if (status == 32) {
            message.setDeliveryStatus(32);
        }
        else if (status == 33) {
            message.setDeliveryStatus(33);
        }
        else if (status == 34) {
            message.setDeliveryStatus(34);
        }
        else {
            message.setDeliveryStatus(0);
        }
        // The pre-Eclair projection has 9 columns, so this test skips the locked column there and
        // leaves the message's default locked value.
        if (c.getColumnCount() > SMS_COLUMN_LOCKED) {
            message.setLocked(c.getInt(SMS_COLUMN_LOCKED) != 0 ? true : false);
        }
        return message;
    }
    
    private static Conversation getConversationFromCursor(Context context, Cursor c,
            boolean resolveContacts, boolean numbersOnly) {
        Conversation conversation = new Conversation();
        // Column 0 is taken as the thread id, while every other column is looked up by name and
        // throws if it is missing.
        conversation.setThreadId(c.getLong(0));
        conversation.setDate(c.getLong(c.getColumnIndexOrThrow("date")));
        conversation.setMessageCount(c.getInt(c.getColumnIndexOrThrow("message_count")));
        // The thread's read column being 0 is what marks the conversation as having unread
        // messages.
        conversation.setHasUnreadMessages(c.getInt(c.getColumnIndexOrThrow("read")) == 0);
        String snippet = c.getString(c.getColumnIndexOrThrow("snippet"));
        if (!TextUtils.isEmpty(snippet)) {
            int charset = c.getInt(c.getColumnIndexOrThrow("snippet_cs"));
            // The snippet is only decoded through EncodedStringValue when the snippet charset
            // column is positive; otherwise it is used as read.
            if (charset > 0) {
                EncodedStringValue v = new EncodedStringValue(charset, PduPersister.getBytes(snippet));
                snippet = v.getString();
            }
            // When removing multimedia links changes the text, the conversation is flagged as
            // having a snippet attachment, and the stripped text becomes the snippet.
            String replaced = MultimediaAttachment.removeMultimediaLinks(snippet);
            conversation.setHasSnippetAttachment(!TextUtils.equals(snippet, replaced));
            conversation.setSnippet(replaced);
        }
        // recipient_ids is a space-separated list of canonical-address ids; a single id yields a
        // one-element array.
        String[] recipientIds = c.getString(c.getColumnIndexOrThrow("recipient_ids")).split(" ");
        conversation.setRecipientIds(recipientIds);
        if (resolveContacts) {
            for (int i = 0; i < recipientIds.length; i++) {
                String nr = getCanonicalAddress(context, recipientIds[i]);
                Contact contact;
                // In numbers-only mode no contact lookup is made, and a bare Contact whose name
                // and number are both the canonical address is used.
                if (numbersOnly) {
                    contact = new Contact();
                    contact.setName(nr);
                    contact.setNumber(nr);
                }
                else {
                    contact = App.getContactManager().getContact(nr,
                            false);
                }
                // The id's numeric value is used as the recipient key.
                conversation.addRecipient(parseRecipientId(recipientIds[i]), contact);
            }
        }
        return conversation;
    }
    
    /**
     * The unread thread id and count extras are only added when positive, so receivers must supply
     * their own defaults when reading them.
     */
    public static Intent getIntentMessageReceived(SmsMmsMessage message, long unreadThreadId, int unreadCount) {
        Intent intent = new Intent(INTENT_ACTION_MESSAGE_RECEIVED);
        intent.putExtra(INTENT_EXTRA_LONG_MESSAGE_ID, message.getId());
        intent.putExtra(INTENT_EXTRA_LONG_THREAD_ID, message.getThreadId());
        intent.putExtra(INTENT_EXTRA_INT_MESSAGE_TYPE, message.getType());
        if (unreadThreadId > 0) {
            intent.putExtra(INTENT_EXTRA_LONG_UNREAD_THREAD_ID, unreadThreadId);
        }
        if (unreadCount > 0) {
            intent.putExtra(INTENT_EXTRA_INT_UNREAD_COUNT, unreadCount);
        }
        return intent;
    }
    
    public static Intent getIntentMessagesUnread(long unreadThreadId, int unreadCount) {
        Intent intent = new Intent(INTENT_ACTION_MESSAGES_UNREAD);
        if (unreadThreadId > 0) {
            intent.putExtra(INTENT_EXTRA_LONG_UNREAD_THREAD_ID, unreadThreadId);
        }
        if (unreadCount > 0) {
            intent.putExtra(INTENT_EXTRA_INT_UNREAD_COUNT, unreadCount);
        }
        return intent;
    }
    
    /**
     * Returns null for thread ids that are not positive; after a query failure it returns whatever
     * rows were collected before the error. Only SMS rows are read, newest first.
     */
    public static List<SmsMmsMessage> getUnreadMessages(Context context, long threadId) {
        List<SmsMmsMessage> ret = null;
        if (threadId > 0) {
            ret = new ArrayList<SmsMmsMessage>();
            try {
                Cursor c = context.getContentResolver().query(ContentUris.withAppendedId(URI_SMS_CONVERSATION,
                        threadId), SystemUtil.supportsMessageLocking() ? SMS_PROJECTION : SMS_PROJECTION_PRE_ECLAIR,
                        "read=0", null, "date DESC");
                while (c.moveToNext()) {
                    ret.add(getMessageFromSmsCursor(context, c));
                }
                c.close();
            }
            catch (Exception ex) {
                App.error("error querying unread messages", ex);
            }
        }
        return ret;
    }
    
    /**
     * Relies on the provider updating the thread after a delete call on its URI even when no rows
     * match.
     */
    public static void updateConversation(Context context, long threadId) {
        Uri uri = ContentUris.withAppendedId(URI_MMSSMS_CONVERSATION, threadId);
        // deletes nothing, but makes the provider update the thread
        context.getContentResolver().delete(uri, "0=1", null);
    }
    
    /**
     * Formats the welcome text resource with the account's password as its argument and stores it
     * through the private overload.
     */
    public static void insertWelcomeMessage(Context context) {
        AccountPreferences prefs = App.getAccountPreferences();
        String password = prefs.getPassword();
        insertWelcomeMessage(context, context.getString(R.string.welcome_message_text, password));
    }
    
    /**
     * Creates an unread folder-1 SMS of type 0 from a fixed sender address with the current time.
     * Insert errors are logged; sync records carrier 0 only when an id was assigned.
     */
    private static void insertWelcomeMessage(Context context, String text) {
        SmsMmsMessage message = new SmsMmsMessage();
        message.setType(0);
        message.setAddress("mysms");
        message.setBody(text);
        message.setDate(System.currentTimeMillis());
        message.setFolder(1);
        message.setRead(false);
        try {
            insertMessage(context, message);
            if (message.getId() > 0) {
                MessageSyncUtil.setMessageInserted(context, message, 0);
            }
        }
        catch (Exception ex) {
            App.error("failed to insert welcome message", ex);
        }
    }
    
    /**
     * A missing or empty version resource disables the check. A new version is inserted once, and
     * the preference is stored before the insert, so a failed insert is not retried for that
     * version.
     */
    public static void checkWelcomeMessage(Context context) {
        String welcomeMsgVersion = null;
        try {
            welcomeMsgVersion = context.getString(R.string.versioned_welcome_message_version);
        }
        catch (Resources.NotFoundException ex) {
        }
        
        if (welcomeMsgVersion != null && welcomeMsgVersion.length() > 0) {
            AccountPreferences prefs = App.getAccountPreferences();
            String insertedVersion = prefs.getInsertedWelcomeMessageVersion();
            if (!TextUtils.equals(welcomeMsgVersion, insertedVersion)) {
                prefs.setInsertedWelcomeMessageVersion(welcomeMsgVersion);
                String text = context.getString(R.string.versioned_welcome_message_text);
                insertWelcomeMessage(context, text);
            }
        }
    }
    
    /**
     * Runs only when both auto-delete and notifications are enabled. It first trims each thread to
     * the per-thread limit, then trims all SMS to the total limit, and locked messages are
     * excluded from both steps where locking is supported.
     */
    public static void deleteOldMessages(Context context) {
        AccountPreferences prefs = App.getAccountPreferences();
        int limit = prefs.getAutoDeleteSmsLimit();
        int totalLimit = prefs.getAutoDeleteSmsTotalLimit();
        if (prefs.isAutoDeleteEnabled() && prefs.isNotificationEnabled()) {
            // Get a list of threads
            List<Conversation> conversations = getConversationList(context, false);
            // Iterate over threads
            // 1st step: keep at most limit messages per thread
            ContentResolver resolver = context.getContentResolver();
            boolean locking = SystemUtil.supportsMessageLocking();
            for (Conversation conv : conversations) {
                Cursor cursor = null;
                // The per-thread step reads and deletes through the SMS conversation URI, so only
                // SMS rows are counted and removed.
                Uri uri = ContentUris.withAppendedId(URI_SMS_CONVERSATION, conv.getThreadId());
                try {
                    cursor = resolver.query(uri, new String[] { "date" }, locking ? "locked=0" : null, null, "date DESC");
                    if (cursor != null) {
                        // Determine how many items should be kept
                        int count = cursor.getCount();
                        int numberToDelete = count-limit;
                        if (numberToDelete > 0) {
                            // Get the date of the oldest item remaining
                            cursor.move(limit);
                            // The cursor starts before the first row, so move(limit) lands on the
                            // limit-th newest row, the oldest to keep. For example, with limit 3
                            // and dates 50, 40, 30, 20 and 10, it reads 30 and deletes 20 and 10;
                            // rows sharing the boundary date survive.
                            long date = cursor.getLong(0);
                            // Delete all older messages
                            int deleted = resolver.delete(
                                    uri,
                                    (locking ? "locked=0 AND " : "") + "date<" + date,
                                    null);
                        }
                    }
                }
                finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            // 2nd step: keep at most totalLimit messages overall
            Cursor cursor = null;
            try {
                cursor = resolver.query(URI_SMS_CONTENT,
                        new String[] { "_id" },
                        locking ? "locked=0" : null, null, "date DESC"
                        );
                if (cursor != null) {
                    int count = cursor.getCount();
                    int numberToDelete = count-totalLimit;
                    if (numberToDelete > 0) {
                        // Rows from position totalLimit onward, counted newest first, are deleted
                        // by id in batches of up to 50. For example, 130 rows with a limit of 20
                        // give batches of 50, 50 and 10.
                        int pos = totalLimit;
                        long cnt = 0;
                        while (pos < count) {
                            String where = "";
                            for (int i = 0; i < 50 && pos < count; i++,pos++) {
                                cursor.moveToPosition(pos);
                                long id = cursor.getLong(0);
                                if (where.length() > 0) {
                                    where += ",";
                                }
                                where += id;
                            }
                            where = "_id IN (" + where + ")";
                            cnt += resolver.delete(
                                    URI_SMS_CONTENT,
                                    where,
                                    null);
                        }
                    }
                }
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }
    
    /**
     * Created and registered once per device send, for one message. It counts failed parts,
     * finalizes the message on a successful last part, and on the last part unregisters itself and
     * reports the totals.
     */
    private static class SendSmsMessageReceiver extends BroadcastReceiver {
        
        /**
         * These values must match the intents built in sendSmsMessage: the action, the URI scheme,
         * the part-index extra and the pending-report extra.
         */
        public static final String INTENT_ACTION = "SMS_SENT";
        public static final String INTENT_DATA_SCHEME = "internal";
        public static final String INTENT_EXTRA_INT_PART = "part";
        public static final String INTENT_EXTRA_LONG_PENDING_REPORT = "pendingReport";
        
        private SmsMmsMessage message;
        private ArrayList<String> bodyParts;
        private SendMessageListener sendMessageListener;
        /**
         * Accumulates across every part result this receiver sees, and is passed to onComplete
         * when the last part arrives.
         */
        private int errors;
        
        public SendSmsMessageReceiver(SmsMmsMessage message, ArrayList<String> bodyParts,
                SendMessageListener sendMessageListener) {
            this.message = message;
            this.bodyParts = bodyParts;
            this.sendMessageListener = sendMessageListener;
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean lastPart = false;
            int errorCode = 0;
            int part = intent.getIntExtra(INTENT_EXTRA_INT_PART, 0);
            // The pending report id is 0 when delivery reports were off, because that extra is
            // only put when reports are on.
            long pendingReportId = intent.getLongExtra(INTENT_EXTRA_LONG_PENDING_REPORT, 0);
            // The last part is decided by its index matching the final body part, not by how many
            // results have arrived.
            if (part == bodyParts.size()-1) {
                lastPart = true;
            }
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    // Only a successful last part updates the message: the current time becomes
                    // the date, the status becomes 64 while a report is pending or -1 otherwise,
                    // and the row and the sync date are rewritten.
                    if (lastPart) {
                        message.setDate(System.currentTimeMillis());
                        // if delivery report number is in database, we are waiting for delivery report
                        message.setDeliveryStatus(pendingReportId > 0 ? 64 : -1);
                        MessageManager.updateMessage(context, message);
                        MessageSyncUtil.updateDateSent(context, message);
                        // The pending report row is linked to the message id so that the later
                        // delivery broadcast can find the message.
                        if (pendingReportId > 0) {
                            Uri reportUri = ContentUris.withAppendedId(PendingDeliveryReportsProvider.PendingDeliveryReport.CONTENT_URI, pendingReportId);
                            ContentValues values = new ContentValues();
                            values.put("message_id", message.getId());
                            context.getContentResolver().update(reportUri, values, null, null);
                        }
                        sendMessageListener.onMessageSent(message);
                    }
                    break;
                // Generic failures and null-PDU results give error code 9999, and any other non-OK
                // result gives 9901; each failed part adds to the error count.
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                case SmsManager.RESULT_ERROR_NULL_PDU:
                    errorCode = 9999;
                    errors++;
                    break;
                default:
                    errorCode = 9901;
                    errors++;
                    break;
            }
            // Only the last part's error code reaches onComplete; earlier codes affect the call
            // only through the count.
            if (lastPart) {
                try {
                    // Unregistering a receiver that is not registered throws, so the exception is
                    // ignored and the listener is still told the send is complete.
                    context.unregisterReceiver(this);
                }
                catch (Exception ex) {}
                sendMessageListener.onComplete(errors, errorCode);
            }
        }
    }
    
}
