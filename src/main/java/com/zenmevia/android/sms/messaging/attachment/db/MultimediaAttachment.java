/*
 * Represents one multimedia attachment record, stores it through the content resolver, and pulls
 * attachment keys and YouTube ids out of message text. save inserts when id is not positive and
 * keeps the new row id, otherwise it updates that row. delete works only on a saved id. The static
 * queries (draft by conversation, pending outgoing, by key, by message id) all build objects
 * through fromCursor, which reads the same columns save writes. The text helpers use patterns
 * built from a base URL string that is loaded from app resources when the class is initialized.
 */
package com.zenmevia.android.sms.messaging.attachment.db;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.provider.MultimediaAttachmentsProvider.MultimediaAttachmentColumns;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MultimediaAttachment
{
   public final static String YOUTUBE_MIME_TYPE = "video/youtube";
   
   /**
    * Read once at class initialization, so the app context must exist before this class is first
    * used; the three attachment patterns below are built from this value.
    */
   public final static String ATTACHMENT_BASE_URL = App.getContext().getResources().getString(R.string.attachment_base_url);
   
   private final static String YOUTUBE_BASE_URL = "youtube.com/";

   /**
    * Captures the run of letters and digits right after the base URL, and the lookahead skips
    * links whose path starts with "download"; for base + "abc123 hi" the key is "abc123".
    */
   private final static Pattern ATTACHMENT_PATTERN = Pattern.compile(ATTACHMENT_BASE_URL + "(?!download)([a-zA-Z0-9]+)", Pattern.MULTILINE);
   
  /**
   * Matches the same links as ATTACHMENT_PATTERN, plus one newline before and any spaces after, so
   * removeMultimediaLinks leaves no empty line or gap.
   */
  private final static String ATTACHMENT_FILTER_PATTERN = "\n?" + ATTACHMENT_BASE_URL + "(?!download)([a-zA-Z0-9]+) *";
   
   /**
    * The greedy ".*" makes the match take the last "?v=" or "&v=" on a line; the capture stops at
    * the first character that is not a letter or digit, so "youtube.com/watch?v=abc&t=1" yields
    * "abc".
    */
   private final static Pattern YOUTUBE_PATTERN = Pattern.compile(YOUTUBE_BASE_URL + ".*[\\?&]v=([a-zA-Z0-9]+)", Pattern.MULTILINE);
   
   private long id;
   private long conversationId;
   private long messageId;
   private int carrier;
   private String attachmentKey;
   /**
    * Null when the stored type code matches no Type.
    */
   private Type type;
   private boolean complete;
   private int errorCode;

   public enum Type
   {
      /**
       * The id is the value kept in the "type" column.
       */
      DRAFT(1), INCOMING(2), OUTGOING(3);
      
      private Type(int id)
      {
         this.id = id;
      }
      
      public int id;
      
      /**
       * Returns null for any other number, including the 0 that save writes for a null type.
       */
      public static Type from(int id)
      {
         return (id == DRAFT.id) ? DRAFT : (id == INCOMING.id) ? INCOMING : (id == OUTGOING.id) ? OUTGOING : null;
      }
   }
   
   public MultimediaAttachment()
   {
      
   }

   public long getId()
   {
      return id;
   }

   public void setId(long id)
   {
      this.id = id;
   }

   public long getConversationId()
   {
      return conversationId;
   }

   public void setConversationId(long conversationId)
   {
      this.conversationId = conversationId;
   }

   public long getMessageId()
   {
      return messageId;
   }

   public void setMessageId(long messageId)
   {
      this.messageId = messageId;
   }

   public int getCarrier()
   {
      return carrier;
   }

   public void setCarrier(int carrier)
   {
      this.carrier = carrier;
   }

   public String getAttachmentKey()
   {
      return attachmentKey;
   }

   public void setAttachmentKey(String attachmentKey)
   {
      this.attachmentKey = attachmentKey;
   }

   public boolean isDraft()
   {
      return type == Type.DRAFT;
   }
   
   public Type getType()
   {
      return type;
   }

   public void setType(Type type)
   {
      this.type = type;
   }

   public int getErrorCode()
   {
      return errorCode;
   }

   public void setErrorCode(int errorCode)
   {
      this.errorCode = errorCode;
   }

   public boolean isComplete()
   {
      return complete;
   }

   public void setComplete(boolean complete)
   {
      this.complete = complete;
   }

   // persistence
   public boolean save(Context context)
   {
      boolean success = false;
      ContentValues values = new ContentValues();
      values.put("conversation_id", conversationId);
      // Any message id that is not positive is stored as -1, so 0 and -1 both become -1.
      values.put("message_id", (messageId > 0) ? messageId : -1);
      values.put("carrier", carrier);
      values.put("type", (type == null) ? 0 : type.id);
      values.put("error_code", errorCode);
      values.put("complete", complete ? 1 : 0);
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
         Uri uri;
         // A non-positive id means the record has never been saved.
         if (id <= 0)
         {
            // create record
            uri = context.getContentResolver().insert(MultimediaAttachmentColumns.Attachment.CONTENT_URI, values);
            // If insert returns no URI, parseId throws and the catch below makes save return false
            // with id unchanged.
            id = ContentUris.parseId(uri);
            success = true;
         }
         else
         {
            // update record
            uri = ContentUris.withAppendedId(MultimediaAttachmentColumns.Attachment.CONTENT_URI, id);
            // Counts as success only if a row was changed; a row deleted elsewhere gives false and
            // is not re-inserted.
            success = context.getContentResolver().update(uri, values, null, null) > 0;
         }
      }
      catch (Exception e)
      {
         // Any failure is logged and reported only through the false return.
         App.error("Failed to save multimedia message", e);
      }

      return success;
   }
   
   public boolean delete(Context context)
   {
      boolean success = false;
      // An unsaved record has no row, so nothing is deleted and false is returned.
      if (id <= 0)
      {
         return success;
      }
      
      try
      {
         Uri uri = ContentUris.withAppendedId(MultimediaAttachmentColumns.Attachment.CONTENT_URI, id);
         context.getContentResolver().delete(uri, null, null);
         // True whenever the delete call returns, even if no row was removed; the id is not reset.
         success = true;

      }
      catch (Exception e)
      {
         App.error("Failed to delete attachment", e);
      }
      return success;
   }
   
   public static boolean clear(Context context)
   {
      boolean success = false;
      try
      {
         // No selection is passed, so the delete covers the whole attachment content URI.
         context.getContentResolver().delete(MultimediaAttachmentColumns.Attachment.CONTENT_URI, null, null);
         success =  true;

      }
      catch (Exception e)
      {
         App.error("Failed to delete attachment", e);
      }
      return success;
   }
   
   public static MultimediaAttachment loadDraft(Context context, long conversationId)
   {
      MultimediaAttachment ret = null;
      // The conversation id is appended to the draft URI; only the first returned row is used, and
      // null means no draft.
      Uri uri = ContentUris.withAppendedId(MultimediaAttachmentColumns.Attachment.DRAFT_URI, conversationId);
      Cursor c = context.getContentResolver().query(uri, MultimediaAttachmentColumns.Attachment.PROJECTION, null, null, null);
      if (c.moveToNext())
      {
         ret = fromCursor(c);
      }
      c.close();

      return ret;
   }
   
   public static List<MultimediaAttachment> getPendingMessages(Context context)
   {
      List<MultimediaAttachment> ret = new ArrayList<MultimediaAttachment>();
      // Pending means outgoing and not yet complete.
      String sel = "type=" + Type.OUTGOING.id + " AND complete=0";
      Cursor c = context.getContentResolver().query(MultimediaAttachmentColumns.Attachment.CONTENT_URI, MultimediaAttachmentColumns.Attachment.PROJECTION, sel, null, null);
      while (c.moveToNext())
      {
         ret.add(fromCursor(c));
      }
      c.close();

      return ret;
   }
   
   public static MultimediaAttachment getAttachment(Context context, String attachmentKey)
   {
      MultimediaAttachment ret = null;
      Uri uri = Uri.withAppendedPath(MultimediaAttachmentColumns.Attachment.KEY_URI, attachmentKey);
      Cursor c = context.getContentResolver().query(uri, MultimediaAttachmentColumns.Attachment.PROJECTION, null, null, null);
      if (c.moveToNext())
      {
         ret = fromCursor(c);
      }
      c.close();

      return ret;
   }
   
   public static MultimediaAttachment getAttachment(Context context, long messageId)
   {
      MultimediaAttachment ret = null;
      // The message id is bound as an argument; only the first matching row is returned, or null.
      String sel = "message_id=?";
      String[] selectionArgs = new String[]{ String.valueOf(messageId) };
      Cursor c = context.getContentResolver().query(MultimediaAttachmentColumns.Attachment.CONTENT_URI, MultimediaAttachmentColumns.Attachment.PROJECTION, sel, selectionArgs, null);
      if (c.moveToNext())
      {
         ret = fromCursor(c);
      }
      c.close();

      return ret;
   }
   
   /**
    * Reads the cursor's current row, so callers must position it first; complete is true only when
    * the stored value is exactly 1.
    */
   private static MultimediaAttachment fromCursor(Cursor c)
   {
      MultimediaAttachment ret = null;
      if (c == null)
      {
         return ret;
      }
      
      ret = new MultimediaAttachment();
      ret.setId(c.getLong(c.getColumnIndexOrThrow("_id")));
      ret.setConversationId(c.getLong(c.getColumnIndexOrThrow("conversation_id")));
      ret.setMessageId(c.getLong(c.getColumnIndexOrThrow("message_id")));
      ret.setCarrier(c.getInt(c.getColumnIndexOrThrow("carrier")));
      ret.setAttachmentKey(c.getString(c.getColumnIndexOrThrow("attachment_key")));
      ret.setType(Type.from(c.getInt(c.getColumnIndexOrThrow("type"))));
      ret.setErrorCode(c.getInt(c.getColumnIndexOrThrow("error_code")));
      ret.setComplete(c.getInt(c.getColumnIndexOrThrow("complete")) == 1);

      return ret;
   }

   public static List<String> getAttachmentKeys(String text)
   {
      List<String> ret = new ArrayList<String>();
      // The plain contains check returns early when no link can be present; the result is never
      // null.
      if (text == null || !text.contains(ATTACHMENT_BASE_URL))
      {
         return ret;
      }
      Matcher m = ATTACHMENT_PATTERN.matcher(text);
      // Keys are added in the order they appear, and duplicates are kept.
      while (m.find())
      {
         String attachmentKey = m.group(1);
         if (attachmentKey != null && attachmentKey.length() > 0)
         {
            ret.add(attachmentKey);
         }
      }
      return ret;
   }

   public static List<String> getYoutubeKeys(String text)
   {
      List<String> ret = new ArrayList<String>();
      // Same early exit as getAttachmentKeys, using the YouTube host text.
      if (text == null || !text.contains(YOUTUBE_BASE_URL))
      {
         return ret;
      }
      Matcher m = YOUTUBE_PATTERN.matcher(text);
      while (m.find())
      {
         String attachmentKey = m.group(1);
         if (attachmentKey != null && attachmentKey.length() > 0)
         {
            ret.add(attachmentKey);
         }
      }
      return ret;
   }
      
   public static String removeMultimediaLinks(String text)
   {
      // Null stays null; for "hi\n" + base + "abc  " the result is "hi".
      return (text == null) ? null : text.replaceAll(ATTACHMENT_FILTER_PATTERN, "");
   }

}
