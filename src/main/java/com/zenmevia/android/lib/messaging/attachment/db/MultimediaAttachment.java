/*
 * Stores multimedia attachment records through a content provider and scans message text for
 * attachment, map and YouTube links. The static loaders query the provider and turn each row into
 * an object through fromCursor, which reads only the row the cursor is on. save inserts when id is
 * 0 or below and keeps the new row id, so the next save updates that same row. getPendingMessages
 * selects outgoing or MMS records that are not complete and whose retry time has passed. The text
 * helpers build their patterns from ATTACHMENT_BASE_URL, which is read from app resources when the
 * class loads.
 */
package com.zenmevia.android.lib.messaging.attachment.db;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.provider.MultimediaAttachmentsProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class MultimediaAttachment
{
    // Types
    public static enum Type
    {
        DRAFT(1),
        INCOMING(2),
        OUTGOING(3),
        MMS(4);
        
        public int id;
        
        private Type(int id)
        {
            this.id = id;
        }
        
        /**
         * Turns a stored int back into its constant; any unknown value gives null, including the 0
         * that save writes for a null type.
         */
        public static Type from(int id)
        {
            if (id == DRAFT.id)
            {
                return DRAFT;
            }
            if (id == INCOMING.id)
            {
                return INCOMING;
            }
            if (id == OUTGOING.id)
            {
                return OUTGOING;
            }
            if (id == MMS.id)
            {
                return MMS;
            }
            return null;
        }
    }
    
    // Variables
    private static Logger logger = Logger.getLogger(MultimediaAttachment.class);
    
    /**
     * Read once when the class is first loaded, so App.getContext() must already return a context
     * with resources. The patterns below paste this string in as regex text.
     */
    public static final String ATTACHMENT_BASE_URL = App.getContext().getResources()
        .getString(R.string.attachment_base_url);
    
    /**
     * The optional leading newline and trailing spaces let removal also take out the line break
     * that appendAttachment adds. Example: "hi\n" + base + "ab12 " becomes "hi". The (?!download)
     * lookahead skips any link whose key would begin with "download".
     */
    private static final String ATTACHMENT_FILTER_PATTERN = "\n?" + ATTACHMENT_BASE_URL + "(?!download)([a-zA-Z0-9]+) *";
    
    /**
     * Group 1 is the key, made only of letters and digits; the key ends at the first other
     * character.
     */
    private static final Pattern ATTACHMENT_PATTERN = Pattern.compile(ATTACHMENT_BASE_URL + "(?!download)([a-zA-Z0-9]+)",
        Pattern.MULTILINE);
    
    /**
     * Group 2 is the "lat,lng" pair after q=, ll= or sll=, and both numbers need a decimal point.
     * Example: "maps.google.com/?q=1.5,-2.25" gives "1.5,-2.25".
     */
    private static final Pattern MAPS_PATTERN = Pattern.compile(
        "maps\\.google\\.[a-z]{2,4}/[^ ]*[\\?&](q|ll|sll)=(-?[0-9]+\\.[0-9]+,-?[0-9]+\\.[0-9]+)",
        Pattern.MULTILINE);
    
    /**
     * Group 5 is the video id, taken after v= on a www or m host or after youtu.be/. Because '.'
     * does not match a newline, the trailing .* runs to the end of the line. This gives at most
     * one id per line, and the greedy .* before v= picks the last v= on that line. Example:
     * "youtu.be/abc-1_X?t=3" gives "abc-1_X".
     */
    private static final Pattern YOUTUBE_PATTERN = Pattern.compile(
        "(https?:\\/\\/)?((www|m)\\.youtube\\.com.*(\\?|&)v=|youtu\\.be\\/)([a-zA-Z0-9\\-\\_]+).*",
        Pattern.MULTILINE);
    
    // Id
    private long id;
    
    // Links to Conversation
    private long conversationId;
    
    // Links to Message
    private long messageId;
    
    // Carrier
    private int carrier;
    
    // Type
    private Type type;
    
    // Error code
    private int errorCode;
    
    // Complete
    private boolean complete;
    
    // Retry count
    private int retryCount;
    
    // Retry on
    private long retryOn;
    
    // Attachment key
    private String attachmentKey;
    
    // Internal methods
    
    private static MultimediaAttachment fromCursor(Cursor c)
    {
        // The caller must move the cursor to a row first and must close it afterward. A missing
        // column makes getColumnIndexOrThrow throw IllegalArgumentException.
        if (c == null)
        {
            return null;
        }
        
        MultimediaAttachment attachment = new MultimediaAttachment();
        
        attachment.setId(c.getLong(c.getColumnIndexOrThrow("_id")));
        attachment.setConversationId(c.getLong(c
            .getColumnIndexOrThrow("conversation_id")));
        attachment.setMessageId(c.getLong(c.getColumnIndexOrThrow("message_id")));
        attachment.setCarrier(c.getInt(c.getColumnIndexOrThrow("carrier")));
        attachment.setAttachmentKey(c.getString(c
            .getColumnIndexOrThrow("attachment_key")));
        // A stored type the enum does not know comes back as a null type.
        attachment.setType(Type.from(c.getInt(c.getColumnIndexOrThrow("type"))));
        
        attachment.setErrorCode(c.getInt(c.getColumnIndexOrThrow("error_code")));
        // Only a stored 1 counts as complete; 0 or any other value reads as false.
        attachment.setComplete(c.getInt(c.getColumnIndexOrThrow("complete")) == 1);
        
        attachment.setRetryCount(c.getInt(c.getColumnIndexOrThrow("retry_count")));
        attachment.setRetryOn(c.getLong(c.getColumnIndexOrThrow("retry_on")));
        
        return attachment;
    }
    
    // Static methods
    
    public static boolean clear(Context context)
    {
        // No selection is passed, so the provider decides which rows go. Any exception is logged
        // and turned into false.
        try
        {
            context.getContentResolver().delete(
                MultimediaAttachmentsProvider.MultimediaAttachmentColumns.Attachment.getContentUri(), null, null);
            return true;
        }
        catch (Exception e)
        {
            logger.error("Failed to delete attachment", e);
        }
        return false;
    }
    
    /**
     * Appends draftId to the draft URI and returns the first row, or null when nothing matches.
     */
    public static MultimediaAttachment loadDraft(Context context, long draftId)
    {
        Uri uri = ContentUris.withAppendedId(
            MultimediaAttachmentsProvider.MultimediaAttachmentColumns.Attachment.getDraftUri(), draftId);
            
        Cursor c = context.getContentResolver().query(uri,
            MultimediaAttachmentsProvider.MultimediaAttachmentColumns.Attachment.PROJECTION, null, null, null);
        
        MultimediaAttachment attachment = null;
        if (c.moveToNext())
        {
            attachment = fromCursor(c);
        }
        c.close();
        
        return attachment;
    }
    
    public static MultimediaAttachment getAttachment(Context context, long messageId)
    {
        // Looks only at records whose type is not MMS.
        return getAttachment(context, false, messageId);
    }
    
    public static MultimediaAttachment getAttachment(Context context, boolean mms, long messageId)
    {
        MultimediaAttachment attachment = null;
        // The MMS id goes into the SQL as a literal, and the message id is bound as an argument.
        // Example: messageId 7 with mms false gives "message_id=? AND type!=4" with the argument
        // "7". Only the first matching row is returned.
        String selection = "message_id=? AND "
            + "type" + (mms ? "=" : "!=") + MultimediaAttachment.Type.MMS.id;
        String[] selectionArgs = new String[] { String.valueOf(messageId) };
        Cursor c = context.getContentResolver().query(
            MultimediaAttachmentsProvider.MultimediaAttachmentColumns.Attachment.getContentUri(),
            MultimediaAttachmentsProvider.MultimediaAttachmentColumns.Attachment.PROJECTION,
            selection,
            selectionArgs,
            null);
        if (c.moveToNext())
        {
            attachment = fromCursor(c);
        }
        c.close();
        return attachment;
    }
    
    public static MultimediaAttachment getAttachment(Context context, String attachmentKey)
    {
        
        // The key becomes the last path segment of the key URI; the first row found is returned,
        // or null when there is none.
        Uri uri = Uri.withAppendedPath(
            MultimediaAttachmentsProvider.MultimediaAttachmentColumns.Attachment.getKeyUri(), attachmentKey);
        
        Cursor c = context.getContentResolver().query(uri,
            MultimediaAttachmentsProvider.MultimediaAttachmentColumns.Attachment.PROJECTION, null, null, null);
        
        MultimediaAttachment attachment = null;
        if (c.moveToNext())
        {
            attachment = fromCursor(c);
        }
        c.close();
        
        return attachment;
    }
    
    public static List<String> getAttachmentKeys(String text)
    {
        List<String> keys = new ArrayList<String>();
        
        // The contains check skips the regex for text without the base URL. Null text gives an
        // empty list.
        if (text != null && text.contains(ATTACHMENT_BASE_URL))
        {
            Matcher m = ATTACHMENT_PATTERN.matcher(text);
            
            // Keys are collected in the order they appear, and duplicates are kept.
            while (m.find())
            {
                String key = m.group(1);
                
                if (key != null && key.length() > 0)
                {
                    keys.add(key);
                }
            }
        }
        
        return keys;
    }
    
    /**
     * A newline is added only between existing text and the link; null counts as empty. Example:
     * "hi" with key "abc" gives "hi\n" + base + "abc", and null gives base + "abc".
     */
    public static String appendAttachment(String text, String attachmentKey)
    {
        if (text == null)
        {
            text = "";
        }
        
        if (text.length() > 0)
        {
            // Add missing new line
            text += "\n";
        }
        
        text += ATTACHMENT_BASE_URL + attachmentKey;
        
        return text;
    }
    
    public static List<String> getMapsKeys(String text)
    {
        List<String> keys = new ArrayList<String>();
        
        // The cheap host check comes before the regex; an empty list means no coordinate link was
        // found.
        if (text != null && text.contains("maps.google."))
        {
            Matcher m = MAPS_PATTERN.matcher(text);
            while (m.find())
            {
                String key = m.group(2);
                if (key != null && key.length() > 0)
                {
                    keys.add(key);
                }
            }
        }
        
        return keys;
    }
    
    public static List<String> getYoutubeKeys(String text)
    {
        List<String> keys = new ArrayList<String>();
        
        // There is no substring check first, so every non-null text is scanned line by line.
        if (text != null)
        {
            Matcher m = YOUTUBE_PATTERN.matcher(text);
            while (m.find())
            {
                String key = m.group(5);
                if (key != null && key.length() > 0)
                {
                    keys.add(key);
                }
            }
        }
        
        return keys;
    }
    
    public static String removeMapLinks(String text)
    {
        if (text == null)
        {
            return null;
        }
        
        // Removes the link with an optional scheme, up to the next space. Unlike MAPS_PATTERN, the
        // value does not have to be numeric, and the spaces around the link stay.
        return text.replaceAll("(https?://)?maps\\.google\\.[a-z]{2,4}/[^ ]*[\\?&](q|ll|sll)=([^ ]*)", "");
    }
    
    public static String removeMultimediaLinks(String text)
    {
        if (text == null)
        {
            return null;
        }
        
        // Uses ATTACHMENT_FILTER_PATTERN, so each link's optional leading newline and trailing
        // spaces go with it; null stays null.
        return text.replaceAll(ATTACHMENT_FILTER_PATTERN, "");
    }
    
    public static List<MultimediaAttachment> getPendingMessages(Context context)
    {
        List<MultimediaAttachment> messages = new ArrayList<MultimediaAttachment>();
        
        // Locale.US keeps the %d numbers in ASCII digits for SQL. The current time is written in
        // when the call is made, so a row with retry_on equal to that time is included. Because
        // every value is inline, selectionArgs is null.
        String selection = String.format(Locale.US,
            "(%1$s=%2$d OR %1$s=%3$d) AND %4$s=0 AND retry_on<=%5$d",
            "type",
            Type.OUTGOING.id,
            Type.MMS.id,
            "complete",
            System.currentTimeMillis());
        
        Cursor c = context.getContentResolver().query(
            MultimediaAttachmentsProvider.MultimediaAttachmentColumns.Attachment.getContentUri(),
            MultimediaAttachmentsProvider.MultimediaAttachmentColumns.Attachment.PROJECTION,
            selection,
            null,
            null);
        
        // Each matching row becomes one object; an empty result gives an empty list.
        while (c.moveToNext())
        {
            messages.add(MultimediaAttachment.fromCursor(c));
        }
        c.close();
        
        return messages;
    }
    
    // Constructors
    
    public MultimediaAttachment()
    {}
    
    // Methods
    
    public boolean delete(Context context)
    {
        // A record never saved (id of 0 or below) returns false without calling the provider. The
        // deleted-row count is not checked, so true can also mean nothing was removed.
        if (id > 0)
        {
            try
            {
                Uri uri = ContentUris.withAppendedId(
                    MultimediaAttachmentsProvider.MultimediaAttachmentColumns.Attachment.getContentUri(), id);
                context.getContentResolver().delete(uri, null, null);
                return true;
            }
            catch (Exception e)
            {
                logger.error("Failed to delete attachment", e);
            }
        }
        
        return false;
    }
    
    public String getAttachmentKey()
    {
        return attachmentKey;
    }
    
    public int getErrorCode()
    {
        return errorCode;
    }
    
    public long getId()
    {
        return id;
    }
    
    public long getMessageId()
    {
        return messageId;
    }
    
    public int getRetryCount()
    {
        return retryCount;
    }
    
    public long getRetryOn()
    {
        return retryOn;
    }
    
    public Type getType()
    {
        return type;
    }
    
    public boolean isComplete()
    {
        return complete;
    }
    
    public boolean save(Context context)
    {
        // Every column is written on each save, so an update overwrites all stored fields with
        // this object's values.
        ContentValues values = new ContentValues();
        values.put("conversation_id", conversationId);
        // A message id of 0 or below is stored as -1.
        values.put("message_id", messageId <= 0 ? -1 : messageId);
        values.put("carrier", carrier);
        
        // A null type is stored as 0, which Type.from reads back as null.
        values.put("type", type == null ? 0 : type.id);
        
        values.put("error_code", errorCode);
        values.put("complete", complete ? 1 : 0);
        
        values.put("retry_count", retryCount);
        values.put("retry_on", retryOn);
        
        // A null key is written as an explicit NULL, so an update clears any key already stored.
        if (attachmentKey == null)
        {
            values.putNull("attachment_key");
        }
        else
        {
            values.put("attachment_key", attachmentKey);
        }
        
        try
        {
            // The id parsed from the returned URI is kept, so calling save again updates the row
            // instead of inserting another. If insert returns null, parseId throws, and the catch
            // logs it and returns false.
            if (id <= 0)
            {
                Uri uri = context.getContentResolver().insert(
                    MultimediaAttachmentsProvider.MultimediaAttachmentColumns.Attachment.getContentUri(),
                    values);
                id = ContentUris.parseId(uri);
                
                return true;
            }
            else
            {
                Uri uri = ContentUris.withAppendedId(
                    MultimediaAttachmentsProvider.MultimediaAttachmentColumns.Attachment.getContentUri(), id);
                // If no row matches the id, the call returns false without any exception.
                if (context.getContentResolver().update(uri, values, null, null) > 0)
                {
                    return true;
                }
            }
        }
        catch (Exception e)
        {
            logger.error("Failed to save multimedia message", e);
        }
        
        return false;
    }
    
    public void setAttachmentKey(String attachmentKey)
    {
        this.attachmentKey = attachmentKey;
    }
    
    /**
     * The value is still written by save and read by fromCursor.
     */
    @Deprecated
    public void setCarrier(int carrier)
    {
        this.carrier = carrier;
    }
    
    public void setComplete(boolean complete)
    {
        this.complete = complete;
    }
    
    /**
     * Still written to conversation_id on every save.
     */
    @Deprecated
    public void setConversationId(long conversationId)
    {
        this.conversationId = conversationId;
    }
    
    public void setErrorCode(int errorCode)
    {
        this.errorCode = errorCode;
    }
    
    public void setId(long id)
    {
        this.id = id;
    }
    
    public void setMessageId(long messageId)
    {
        this.messageId = messageId;
    }
    
    public void setRetryCount(int retryCount)
    {
        this.retryCount = retryCount;
    }
    
    public void setRetryOn(long retryOn)
    {
        this.retryOn = retryOn;
    }
    
    public void setType(Type type)
    {
        this.type = type;
    }
}
