/*
 * Holds one part (file) of a multimedia attachment: its file metadata, upload ids, and local and
 * remote locations, stored under the parent attachment's id through the content resolver. Part
 * rows are addressed by appending the parent attachmentId to the part content URI, and then the
 * part's own id for updates and deletes, so attachmentId must be set before save, delete or list
 * by attachment. save inserts when id is not positive and keeps the returned row id. fromCursor
 * reverses save and reads the same columns. getMimeType fills in a missing MIME type lazily from
 * the file name.
 */
package com.zenmevia.android.sms.messaging.attachment.db;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.messaging.attachment.AttachmentsAdapter;
import com.zenmevia.android.sms.messaging.attachment.DraftAttachmentHandler;
import com.zenmevia.android.sms.provider.MultimediaAttachmentsProvider.MultimediaAttachmentColumns;

import java.util.ArrayList;
import java.util.List;

public class MultimediaAttachmentPart
{
   // common
   private long id;
   /**
    * Row id of the parent attachment; every part URI is built from it.
    */
   private long attachmentId;
   /**
    * save reads type.id, so this must not be null when saving.
    */
   private AttachmentsAdapter.AttachmentType type;

   private int partId;
   private String mimeType;
   private String fileName;
   /**
    * Treated as a byte count by getReadableFileSize.
    */
   private int fileSize;
   private int previewSize;
   private long previewUploadId;
   private long uploadId;
   private boolean uploaded;
   private boolean complete;
   private int errorCode;

   /**
    * Both URIs are stored as their string form; previewUrl and dataUrl are stored as plain
    * strings.
    */
   private Uri previewUri;
   private Uri dataUri;
   private String previewUrl;
   private String dataUrl;
   
   // constructor
   public MultimediaAttachmentPart(AttachmentsAdapter.AttachmentType type)
   {
      this.type = type;
   }

   public long getId()
   {
      return id;
   }

   public void setId(long id)
   {
      this.id = id;
   }

   public AttachmentsAdapter.AttachmentType getType()
   {
      return type;
   }

   public void setType(AttachmentsAdapter.AttachmentType type)
   {
      this.type = type;
   }

   public long getAttachmentId()
   {
      return attachmentId;
   }

   public void setAttachmentId(long attachmentId)
   {
      this.attachmentId = attachmentId;
   }

   public int getPartId()
   {
      return partId;
   }

   public void setPartId(int partId)
   {
      this.partId = partId;
   }

   public String getFileName()
   {
      return fileName;
   }

   public void setFileName(String fileName)
   {
      this.fileName = fileName;
   }

   public int getPreviewSize()
   {
      return previewSize;
   }

   public void setPreviewSize(int previewSize)
   {
      this.previewSize = previewSize;
   }

   public int getFileSize()
   {
      return fileSize;
   }
   
   /**
    * Divides by 1024 while the size is strictly above 1024, stopping at MB. Bytes are shown
    * without decimals and larger units with one: 1024 gives "1024 B", 1536 gives "1.5 KB", and
    * 3000000 gives "2.9 MB". String.format uses the default locale, so the decimal separator can
    * vary.
    */
   public String getReadableFileSize()
   {
      final String[] s = { "B", "KB", "MB" };
      float size = fileSize;
      int pos = 0;
      
      while (size > 1024 && pos < s.length - 1)
      {
         size /= 1024;
         pos++;
      }
    
      return String.format((pos > 0 ? "%.1f " : "%.0f ") + s[pos], size);
   }

   public void setFileSize(int fileSize)
   {
      this.fileSize = fileSize;
   }

   public String getMimeType()
   {
      // The guess is cached in the field, so a later save also writes it.
      if (mimeType == null && fileName != null)
      {
         mimeType = DraftAttachmentHandler.getMimeType(fileName);
      }

      return mimeType;
   }

   public void setMimeType(String mimeType)
   {
      this.mimeType = mimeType;
   }

   public Uri getPreviewUri()
   {
      return previewUri;
   }

   public void setPreviewUri(Uri previewUri)
   {
      this.previewUri = previewUri;
   }

   public Uri getDataUri()
   {
      return dataUri;
   }

   public void setDataUri(Uri dataUri)
   {
      this.dataUri = dataUri;
   }

   public long getPreviewUploadId()
   {
      return previewUploadId;
   }

   public void setPreviewUploadId(long previewUploadId)
   {
      this.previewUploadId = previewUploadId;
   }

   public long getUploadId()
   {
      return uploadId;
   }

   public void setUploadId(long uploadId)
   {
      this.uploadId = uploadId;
   }

   public boolean isUploaded()
   {
      return uploaded;
   }

   public void setUploaded(boolean uploaded)
   {
      this.uploaded = uploaded;
   }

   public String getPreviewUrl()
   {
      return previewUrl;
   }

   public void setPreviewUrl(String previewUrl)
   {
      this.previewUrl = previewUrl;
   }

   public String getDataUrl()
   {
      return dataUrl;
   }

   public void setDataUrl(String dataUrl)
   {
      this.dataUrl = dataUrl;
   }

   public boolean isComplete()
   {
      return complete;
   }

   public void setComplete(boolean complete)
   {
      this.complete = complete;
   }

   public int getErrorCode()
   {
      return errorCode;
   }

   public void setErrorCode(int errorCode)
   {
      this.errorCode = errorCode;
   }

   // persistence
   public boolean save(Context context)
   {
      boolean success = false;
      ContentValues values = new ContentValues();
      values.put("attachment_id", attachmentId);
      values.put("part_id", partId);
      values.put("type", type.id);
      values.put("file_size", fileSize);
      values.put("preview_size", previewSize);
      values.put("preview_upload_id", previewUploadId);
      values.put("upload_id", uploadId);
      values.put("uploaded", (uploaded) ? 1 : 0);
      values.put("complete", (complete) ? 1 : 0);
      values.put("error_code", errorCode);
      // Null strings are written as explicit nulls, so an update clears the column rather than
      // leaving the old value.
      putString(values, "mime_type", mimeType);
      putString(values, "file_name", fileName);
      putString(values, "preview_url", previewUrl);
      putString(values, "data_url", dataUrl);
      if (previewUri != null)
      {
         values.put("preview_uri", previewUri.toString());
      }
      else
      {
         values.putNull("preview_uri");
      }
      if (dataUri != null)
      {
         values.put("data_uri", dataUri.toString());
      }
      else
      {
         values.putNull("data_uri");
      }

      try
      {
         // Inserts go to the part URI followed by the parent id.
         Uri uri = ContentUris.withAppendedId(MultimediaAttachmentColumns.AttachmentPart.CONTENT_URI, attachmentId);
         if (id <= 0)
         {
            // create record
            id = ContentUris.parseId(context.getContentResolver().insert(uri, values));
            success = true;
         }
         else
         {
            // update record
            uri = ContentUris.withAppendedId(uri, id);
            // Success only if a row was changed; a missing row is not re-created.
            success = context.getContentResolver().update(uri, values, null, null) > 0;
         }
      }
      catch (Exception e)
      {
         // Failures are logged and reported only through the false return.
         App.error("Failed to save attachment", e);
      }

      return success;
   }

   public boolean delete(Context context)
   {
      boolean success = false;
      try
      {
         Uri uri = ContentUris.withAppendedId(MultimediaAttachmentColumns.AttachmentPart.CONTENT_URI, attachmentId);
         // Unsaved parts have no row, so delete returns false without calling the resolver.
         if (id > 0)
         {
            uri = ContentUris.withAppendedId(uri, id);
            context.getContentResolver().delete(uri, null, null);
            // True whenever the delete call returns, even if no row matched; the id is not reset.
            success = true;
         }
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
         // With no parent id and no selection, this delete covers the whole part content URI.
         context.getContentResolver().delete(MultimediaAttachmentColumns.AttachmentPart.CONTENT_URI, null, null);
         success = true;

      }
      catch (Exception e)
      {
         App.error("Failed to delete attachment", e);
      }
      return success;
   }

   public static List<MultimediaAttachmentPart> list(Context context)
   {
      List<MultimediaAttachmentPart> ret = new ArrayList<MultimediaAttachmentPart>();
      // Returns every part under the base part URI; an empty result gives an empty list.
      Cursor c = context.getContentResolver().query(MultimediaAttachmentColumns.AttachmentPart.CONTENT_URI, MultimediaAttachmentColumns.AttachmentPart.PROJECTION, null, null,
            null);
      while (c.moveToNext())
      {
         ret.add(fromCursor(c));
      }
      c.close();

      return ret;
   }

   public static List<MultimediaAttachmentPart> list(Context context, long attachmentId)
   {
      List<MultimediaAttachmentPart> ret = new ArrayList<MultimediaAttachmentPart>();
      // Only parts filed under this parent id are returned.
      Uri uri = ContentUris.withAppendedId(MultimediaAttachmentColumns.AttachmentPart.CONTENT_URI, attachmentId);
      Cursor c = context.getContentResolver().query(uri, MultimediaAttachmentColumns.AttachmentPart.PROJECTION, null, null, null);
      while (c.moveToNext())
      {
         ret.add(fromCursor(c));
      }
      c.close();

      return ret;
   }

   /**
    * Reads the cursor's current row; the type is read first because the constructor needs it.
    */
   private static MultimediaAttachmentPart fromCursor(Cursor c)
   {
      MultimediaAttachmentPart ret = null;
      if (c == null)
      {
         return ret;
      }

      AttachmentsAdapter.AttachmentType type = AttachmentsAdapter.AttachmentType.from(c.getInt(c.getColumnIndexOrThrow("type")));
      ret = new MultimediaAttachmentPart(type);
      ret.setId(c.getLong(c.getColumnIndexOrThrow("_id")));
      ret.setAttachmentId(c.getLong(c.getColumnIndexOrThrow("attachment_id")));
      ret.setPartId(c.getInt(c.getColumnIndexOrThrow("part_id")));
      ret.setFileName(c.getString(c.getColumnIndexOrThrow("file_name")));
      ret.setFileSize(c.getInt(c.getColumnIndexOrThrow("file_size")));
      ret.setMimeType(c.getString(c.getColumnIndexOrThrow("mime_type")));
      ret.setPreviewSize(c.getInt(c.getColumnIndexOrThrow("preview_size")));

      ret.setPreviewUploadId(c.getLong(c.getColumnIndexOrThrow("preview_upload_id")));
      ret.setUploadId(c.getLong(c.getColumnIndexOrThrow("upload_id")));
      ret.setDataUrl(c.getString(c.getColumnIndexOrThrow("data_url")));
      ret.setPreviewUrl(c.getString(c.getColumnIndexOrThrow("preview_url")));

      String strUri = c.getString(c.getColumnIndexOrThrow("preview_uri"));
      ret.setPreviewUri((strUri == null) ? null : Uri.parse(strUri));
      strUri = c.getString(c.getColumnIndexOrThrow("data_uri"));
      ret.setDataUri((strUri == null) ? null : Uri.parse(strUri.replace(" ", "%20")));

      // Only a stored value of exactly 1 counts as uploaded.
      ret.setUploaded(c.getInt(c.getColumnIndexOrThrow("uploaded")) == 1 ? true : false);
      ret.setComplete(c.getInt(c.getColumnIndexOrThrow("complete")) == 1);
      ret.setErrorCode(c.getInt(c.getColumnIndexOrThrow("error_code")));

      return ret;
   }

   /**
    * Writes nothing when values or name is null; a null value becomes an explicit null column.
    */
   private void putString(ContentValues values, String name, String value)
   {
      if (values == null || name == null)
      {
         return;
      }

      if (value == null)
      {
         values.putNull(name);
      }
      else
      {
         values.put(name, value);
      }
   }

}
