/*
 * Stores each part of a multimedia attachment, such as a file with its preview, through a content
 * provider. Parts sit under their parent: list, save and delete all add attachmentId to the part
 * content URI, and save and delete for a stored part then add the part's own id. fromCursor maps a
 * row into an object, turning the text URI columns back into Uri values. getMimeType works out a
 * MIME type from the file name when none was stored and keeps it in the field, so a later save
 * writes it.
 */
package com.zenmevia.android.lib.messaging.attachment.db;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.zenmevia.android.lib.messaging.attachment.AttachmentsAdapter;
import com.zenmevia.android.lib.messaging.attachment.DraftAttachmentHandler;
import com.zenmevia.android.lib.provider.MultimediaAttachmentsProvider;
import com.zenmevia.android.theme.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class MultimediaAttachmentPart
{
    // Variables
    private static Logger logger = Logger.getLogger(MultimediaAttachmentPart.class);
    
    // Id
    private long id;
    
    // Links to MultimediaAttachment
    private long attachmentId;
    
    // Part id
    private int partId;
    
    // Attachment type
    private AttachmentsAdapter.AttachmentType type;
    
    // File name
    private String fileName;
    
    // File size
    private int fileSize;
    
    // Mime type
    private String mimeType;
    
    // Preview size
    private int previewSize;
    
    // Preview upload id
    private long previewUploadId;
    
    // Data upload id
    private long uploadId;
    
    // Uploaded
    private boolean uploaded;
    
    // Complete
    private boolean complete;
    
    // Error code
    private int errorCode;
    
    // Preview url
    private String previewUrl;
    
    // Data url
    private String dataUrl;
    
    // Preview uri
    private Uri previewUri;
    
    // Data uri
    private Uri dataUri;
    
    // Internal methods
    
    private static MultimediaAttachmentPart fromCursor(Cursor cursor)
    {
        // A null cursor gives null; otherwise the caller must move it to a row first and close it
        // afterward.
        if (cursor == null)
        {
            return null;
        }
        
        // The type is read first because the constructor needs it; whatever AttachmentType.from
        // returns is used as is.
        AttachmentsAdapter.AttachmentType type = AttachmentsAdapter.AttachmentType.from(
            cursor.getInt(cursor.getColumnIndexOrThrow("type")));
        
        MultimediaAttachmentPart part = new MultimediaAttachmentPart(type);
        
        part.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        part.setAttachmentId(cursor.getLong(cursor.getColumnIndexOrThrow("attachment_id")));
        
        part.setPartId(cursor.getInt(cursor.getColumnIndexOrThrow("part_id")));
        part.setFileName(cursor.getString(cursor.getColumnIndexOrThrow("file_name")));
        part.setFileSize(cursor.getInt(cursor.getColumnIndexOrThrow("file_size")));
        part.setMimeType(cursor.getString(cursor.getColumnIndexOrThrow("mime_type")));
        
        part.setPreviewSize(cursor.getInt(cursor.getColumnIndexOrThrow("preview_size")));
        part.setPreviewUploadId(cursor.getLong(cursor.getColumnIndexOrThrow("preview_upload_id")));
        part.setUploadId(cursor.getLong(cursor.getColumnIndexOrThrow("upload_id")));
        
        part.setDataUrl(cursor.getString(cursor.getColumnIndexOrThrow("data_url")));
        part.setPreviewUrl(cursor.getString(cursor.getColumnIndexOrThrow("preview_url")));
        
        // Both URIs are stored as text; a NULL column stays null instead of being parsed.
        String previewUri = cursor.getString(cursor.getColumnIndexOrThrow("preview_uri"));
        part.setPreviewUri(previewUri == null ? null : Uri.parse(previewUri));
        String dataUri = cursor.getString(cursor.getColumnIndexOrThrow("data_uri"));
        part.setDataUri(dataUri == null ? null : Uri.parse(dataUri));
        
        // Only a stored 1 counts as true for uploaded and complete.
        part.setUploaded(cursor.getInt(cursor.getColumnIndexOrThrow("uploaded")) == 1);
        part.setComplete(cursor.getInt(cursor.getColumnIndexOrThrow("complete")) == 1);
        
        part.setErrorCode(cursor.getInt(cursor.getColumnIndexOrThrow("error_code")));
        
        return part;
    }
    
    // Static methods
    
    public static boolean clear(Context context)
    {
        try
        {
            // Uses the part URI with no parent id and no selection, so which parts go is up to the
            // provider. Any exception is logged and turned into false.
            context.getContentResolver().delete(
                MultimediaAttachmentsProvider.MultimediaAttachmentColumns.AttachmentPart.getContentUri(), null, null);
            return true;
        }
        catch (Exception e)
        {
            logger.error("Failed to delete attachment part", e);
        }
        return false;
    }
    
    public static List<MultimediaAttachmentPart> list(Context context, long attachmentId)
    {
        List<MultimediaAttachmentPart> parts = new ArrayList<MultimediaAttachmentPart>();
        
        // The parent id is appended to the part URI, and each row the provider returns is mapped
        // in order. If nothing matches, the list is empty.
        Uri uri = ContentUris.withAppendedId(
            MultimediaAttachmentsProvider.MultimediaAttachmentColumns.AttachmentPart.getContentUri(), attachmentId);
        Cursor cursor = context.getContentResolver().query(uri,
            MultimediaAttachmentsProvider.MultimediaAttachmentColumns.AttachmentPart.PROJECTION,
            null,
            null,
            null);
        
        while (cursor.moveToNext())
        {
            parts.add(fromCursor(cursor));
        }
        cursor.close();
        
        return parts;
    }
    
    // Constructors
    
    public MultimediaAttachmentPart(AttachmentsAdapter.AttachmentType type)
    {
        this.type = type;
    }
    
    // Methods
    
    private void putString(ContentValues values, String column, String value)
    {
        // With no values object or no column name there is nothing to write, so the call does
        // nothing.
        if (values == null || column == null)
        {
            return;
        }
        
        // A null value is written as an explicit NULL, so an update clears the column instead of
        // leaving the old value.
        if (value == null)
        {
            values.putNull(column);
        }
        else
        {
            values.put(column, value);
        }
    }
    
    public boolean delete(Context context)
    {
        try
        {
            // Builds the path base/attachmentId/id. Example: attachmentId 3 and id 9 give .../3/9.
            // A part never saved (id of 0 or below) returns false, and true does not check how
            // many rows were removed.
            Uri uri = ContentUris.withAppendedId(
                MultimediaAttachmentsProvider.MultimediaAttachmentColumns.AttachmentPart.getContentUri(), attachmentId);
            if (id > 0)
            {
                uri = ContentUris.withAppendedId(uri, id);
                context.getContentResolver().delete(uri, null, null);
                return true;
            }
        }
        catch (Exception e)
        {
            logger.error("Failed to delete attachment part", e);
        }
        
        return false;
    }
    
    public long getAttachmentId()
    {
        return attachmentId;
    }
    
    public Uri getDataUri()
    {
        return dataUri;
    }
    
    public String getDataUrl()
    {
        return dataUrl;
    }
    
    public int getErrorCode()
    {
        return errorCode;
    }
    
    public String getFileName()
    {
        return fileName;
    }
    
    public int getFileSize()
    {
        return fileSize;
    }
    
    public String getMimeType()
    {
        // Only runs when no MIME type is set and a file name exists. The result is cached in the
        // field, so later calls and the next save use the derived value.
        if (mimeType == null && fileName != null)
        {
            mimeType = DraftAttachmentHandler.getMimeType(fileName);
        }
        
        return mimeType;
    }
    
    public int getPartId()
    {
        return partId;
    }
    
    public int getPreviewSize()
    {
        return previewSize;
    }
    
    public long getPreviewUploadId()
    {
        return previewUploadId;
    }
    
    public Uri getPreviewUri()
    {
        return previewUri;
    }
    
    public String getPreviewUrl()
    {
        return previewUrl;
    }
    
    public String getReadableFileSize()
    {
        // Turns the stored byte count into readable text through StringUtil.
        return StringUtil.getReadableFileSize(fileSize);
    }
    
    public AttachmentsAdapter.AttachmentType getType()
    {
        return type;
    }
    
    public long getUploadId()
    {
        return uploadId;
    }
    
    public boolean isComplete()
    {
        return complete;
    }
    
    public boolean isUploaded()
    {
        return uploaded;
    }
    
    public boolean save(Context context)
    {
        ContentValues values = new ContentValues();
        values.put("attachment_id", attachmentId);
        values.put("part_id", partId);
        // The type must not be null: this line runs before the try block, so a null type makes
        // save throw instead of returning false.
        values.put("type", type.id);
        values.put("file_size", fileSize);
        values.put("preview_size", previewSize);
        values.put("preview_upload_id", previewUploadId);
        values.put("upload_id", uploadId);
        values.put("uploaded", uploaded ? 1 : 0);
        values.put("complete", complete ? 1 : 0);
        values.put("error_code", errorCode);
        
        // The strings go through putString so a null becomes an explicit NULL column instead of
        // keeping an old value.
        putString(values, "mime_type", mimeType);
        putString(values, "file_name", fileName);
        
        putString(values, "preview_url", previewUrl);
        putString(values, "data_url", dataUrl);
        
        // URIs are saved in their string form, which fromCursor parses back into Uri values.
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
            // Insert goes to .../attachmentId, and the id from the returned URI is kept so the
            // next save updates. Update goes to .../attachmentId/id.
            Uri uri = ContentUris.withAppendedId(
                MultimediaAttachmentsProvider.MultimediaAttachmentColumns.AttachmentPart.getContentUri(), attachmentId);
            if (id <= 0)
            {
                uri = context.getContentResolver().insert(uri, values);
                id = ContentUris.parseId(uri);
                return true;
            }
            else
            {
                uri = ContentUris.withAppendedId(uri, id);
                // The call succeeds only if the provider reports at least one changed row; zero
                // rows gives false without any exception.
                if (context.getContentResolver().update(uri, values, null, null) > 0)
                {
                    return true;
                }
            }
        }
        catch (Exception e)
        {
            logger.error("Failed to save attachment part", e);
        }
        
        return false;
    }
    
    public void setAttachmentId(long attachmentId)
    {
        this.attachmentId = attachmentId;
    }
    
    public void setComplete(boolean complete)
    {
        this.complete = complete;
    }
    
    public void setDataUri(Uri dataUri)
    {
        this.dataUri = dataUri;
    }
    
    public void setDataUrl(String dataUrl)
    {
        this.dataUrl = dataUrl;
    }
    
    public void setErrorCode(int errorCode)
    {
        this.errorCode = errorCode;
    }
    
    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }
    
    public void setFileSize(int fileSize)
    {
        this.fileSize = fileSize;
    }
    
    public void setId(long id)
    {
        this.id = id;
    }
    
    public void setMimeType(String mimeType)
    {
        this.mimeType = mimeType;
    }
    
    public void setPartId(int partId)
    {
        this.partId = partId;
    }
    
    public void setPreviewSize(int previewSize)
    {
        this.previewSize = previewSize;
    }
    
    public void setPreviewUploadId(long previewUploadId)
    {
        this.previewUploadId = previewUploadId;
    }
    
    public void setPreviewUri(Uri previewUri)
    {
        this.previewUri = previewUri;
    }
    
    public void setPreviewUrl(String previewUrl)
    {
        this.previewUrl = previewUrl;
    }
    
    public void setType(AttachmentsAdapter.AttachmentType type)
    {
        // Replaces the type set in the constructor; save reads type.id, so it must not be null
        // when save is called.
        this.type = type;
    }
    
    public void setUploadId(long uploadId)
    {
        this.uploadId = uploadId;
    }
    
    public void setUploaded(boolean uploaded)
    {
        this.uploaded = uploaded;
    }
}
