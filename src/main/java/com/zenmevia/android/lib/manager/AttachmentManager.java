package com.zenmevia.android.lib.manager;

import android.content.Context;

import com.zenmevia.android.lib.messaging.attachment.db.MultimediaAttachment;

/**
 * Manager for media attachment related operations.
 * 
 */
public interface AttachmentManager
{
    /**
     * Creates a new attachment key for a multimedia message
     * 
     * @param context the context
     * @param attachment the database object
     * @return true if key was created and saved in database object successfully
     */
    public boolean createAttachmentKey(Context context, MultimediaAttachment attachment);
    
    /**
     * Upload all parts for a MultimediaAttachment
     * 
     * @param context the context
     * @param attachment the database object
     * @return connector error code
     */
    public int uploadMultimediaAttachment(Context context, MultimediaAttachment attachment);
    
    /**
     * Allows access for a msisdn to a specific attachment
     * 
     * @param attachment the database object
     * @param msisdnString the msisdn to grant access
     * @return true if successful
     */
    public boolean allowMsisdns(MultimediaAttachment attachment, String msisdnString);
    
    /**
     * Deletes local attachment files, database entries and the corresponding message.
     * 
     * @param context the context
     * @param messageId the multimedia message id
     */
    public void deleteAttachment(Context context, long messageId);
}
