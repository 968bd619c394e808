/*
 * Uploads the parts of a multimedia attachment in three steps per part: register the part with the
 * attachment endpoint, post its preview and file to the storage upload URL, then report the part
 * as uploaded. After each step the part record is saved, so a later call resumes from the first
 * step that has not yet succeeded. createAttachmentKey has to succeed first, because the
 * registration, completion and access calls all pass the attachment key. An upload stops before
 * each attempt if its message id is in the cancel list shared with AttachmentUploadService.
 * deleteAttachment removes the local records, the message and that cancel entry. A watchdog thread
 * aborts a post whose file stream stops being read.
 */
package com.zenmevia.android.lib.manager.impl;

import android.content.Context;
import android.net.Uri;

import com.android.internal.http.multipart.FilePart;
import com.android.internal.http.multipart.MultipartEntity;
import com.android.internal.http.multipart.Part;
import com.android.internal.http.multipart.PartSource;
import com.android.internal.http.multipart.StringPart;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.manager.AttachmentManager;
import com.zenmevia.android.lib.messaging.MessageManager;
import com.zenmevia.android.lib.messaging.SmsMmsMessage;
import com.zenmevia.android.lib.messaging.attachment.AttachmentUploadService;
import com.zenmevia.android.lib.messaging.attachment.db.MultimediaAttachment;
import com.zenmevia.android.lib.messaging.attachment.db.MultimediaAttachmentPart;
import com.zenmevia.android.lib.messaging.attachment.db.MultimediaUpload;
import com.zenmevia.android.lib.net.PendingJobService;
import com.zenmevia.android.lib.net.api.Api;
import com.zenmevia.android.lib.net.api.AttachmentEndpoint;
import com.zenmevia.api.domain.attachment.AttachmentAddPartResponse;
import com.zenmevia.api.domain.attachment.AttachmentCreateResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.log4j.Logger;

import javax.inject.Inject;

/**
 * Default implementation of {@link AttachmentManager}
 * 
 */
public class DefaultAttachmentManager
 implements AttachmentManager
{

    private static Logger logger = Logger.getLogger(DefaultAttachmentManager.class);

    /**
     * Filled by DefaultAttachmentManager$$InjectAdapter.injectMembers after the no-argument
     * constructor runs.
     */
    @Inject
    AccountPreferences accountPreferences;

    
    /**
     * Message ids whose uploads should stop, the list AttachmentUploadService.cancelMessage fills;
     * amazonUpload checks it before each try and deleteAttachment removes the id. It is a plain
     * ArrayList, so calls from several threads are not synchronized here.
     */
    private static final List<Long> canceledUploads = AttachmentUploadService.canceledUploads;
    
    /**
     * Upload all parts for a MultimediaAttachment
     * 
     * @param context the context
     * @param attachment the database object
     * @return connector error code
     */
    @Override
    public int uploadMultimediaAttachment(Context context, MultimediaAttachment attachment)
    {
        // Results are 0 when no part is left unfinished, 2 when registration was refused with
        // error code 800, and 1 for every other failure, including a null argument.
        if (attachment == null || context == null)
        {
            return 1;
        }
        
        // Get all attachment parts of this attachment
        List<MultimediaAttachmentPart> attachmentParts = MultimediaAttachmentPart.list(context, attachment.getId());
        
        // A null list counts as failure. An empty list skips the loop and returns 0.
        if (attachmentParts == null)
        {
            return 1; 
        }
        
        // Upload all attachmentParts
        for (MultimediaAttachmentPart attachmentPart : attachmentParts)
        {
            // Complete parts are skipped, so a repeated call picks up at the first unfinished
            // part. The loop returns at the first failing part and leaves the parts after it
            // untouched.
            if (!attachmentPart.isComplete()) 
            {
                // Add attachment part
                if (attachmentPart.getPartId() <= 0)
                {
                    // A part id of zero or less means the part is not registered yet. When the
                    // server refuses registration, addAttachmentPart stores the server's error
                    // code on the part, and the check below reads that code. Only the value 800
                    // gives the result 2.
                    if (!addAttachmentPart(context, attachment, attachmentPart))
                    {
                        if (attachmentPart.getErrorCode() != 99
                            && attachmentPart.getErrorCode() == 800)
                        {
                            // attachment size limit exceeded
                            return 2;
                        }
                        return 1;
                    }
                }
                
                // Upload preview and file to amazon
                if (!attachmentPart.isUploaded()) 
                {
                    // The error code checked here is set by amazonUpload only when the storage
                    // server actually answered. A 403 on a part that already has a part id
                    // triggers the reset below.
                    if (!uploadAttachmentPart(context, attachment, attachmentPart))
                    {
                        if (attachmentPart.getErrorCode() > 0 
                            && attachmentPart.getErrorCode() == 403
                            && attachmentPart.getPartId() > 0)
                        {
                            // upload was forbidden -> reset the part so it gets registered again
                            attachmentPart.setPartId(0);
                            // Clearing the part id, the flags and the upload id sends the next
                            // call back through addAttachmentPart, which obtains fresh upload data
                            // for the part.
                            attachmentPart.setUploaded(false);
                            attachmentPart.setComplete(false);
                            attachmentPart.setUploadId(0);
                            attachmentPart.setErrorCode(0);
                            
                            // save
                            attachmentPart.save(context);
                        }
                        
                        // The method reports failure even after the reset. The part is only
                        // registered again on a later call.
                        return 1;
                    }
                }
                
                // Set attachment part status to uploaded
                if (!setAttachmentUploaded(context, attachment, attachmentPart))
                {
                    // This step runs both for parts just uploaded and for parts left uploaded but
                    // not complete, for example when an earlier call failed exactly here.
                    return 1;
                }
            }
        }
        
        return 0;
    }

    /**
     * Creates a new attachment key for a multimedia message
     * 
     * @param context the context
     * @param attachment the database object
     * @return true if key was created and saved in database object successfully
     */
    @Override
    public boolean createAttachmentKey(Context context, MultimediaAttachment attachment)
    {
        // Without a connection the method returns false without calling the server. The key is
        // stored only when the endpoint reports error code 0, and the result then depends on
        // saving the attachment record.
        if (PendingJobService.isConnected(context)) 
        {
            AttachmentCreateResponse createResponse = AttachmentEndpoint.createAttachment();
            
            if (createResponse.getErrorCode() == 0) 
            {
                attachment.setAttachmentKey(createResponse.getAttachmentKey());
                
                // save key
                return attachment.save(context);
            }
        }
        
        return false;
    }

    /**
     * Allows access for a msisdn to a specific attachment
     * 
     * @param attachment the database object
     * @param msisdnString the msisdn to grant access
     * @return true if successful
     */
    @Override
    public boolean allowMsisdns(MultimediaAttachment attachment, String msisdnString)
    {
        // The number is normalized to the numeric form the endpoint takes and sent as a
        // one-element array. Any non-zero error code gives false.
        long msisdn = I18n.normalizeMsisdnApi(msisdnString);
        
        return (AttachmentEndpoint.allowMsisdns(
                    attachment.getAttachmentKey(), 
                    new long[] {msisdn}).getErrorCode() == 0);
    }

    /**
     * Registers an attachment part and saves the part upload data
     * 
     * @param context the context
     * @param attachment the attachment database object
     * @param part the part to register and save
     * @return true if successful, false otherwise
     */
    protected boolean addAttachmentPart(Context context, MultimediaAttachment attachment, MultimediaAttachmentPart part)
    {   
        // Add part
        int dataType = 0;
        
        // dataType is 1 for JPEG under either spelling and 2 for PNG. It stays 0 for any other
        // type, GIF included. Matching ignores case, and a null mime type leaves 0 because
        // equalsIgnoreCase(null) is false.
        String mimeType = part.getMimeType();
        
        int previewSize = part.getPreviewSize();
        
        // Only the local copy is zeroed, so the part's stored preview size stays unchanged. The
        // last request argument, previewSize > 0, then asks for no preview.
        if ("image/gif".equalsIgnoreCase(mimeType))
        {
        	// disable thumbnails (e.g. for animated gifs)
        	previewSize = 0;
        }
        
        if ("image/jpeg".equalsIgnoreCase(mimeType) ||
            "image/jpg".equalsIgnoreCase(mimeType))
        {
            dataType = 1;
        }
        else if ("image/png".equalsIgnoreCase(mimeType))
        {
            dataType = 2;
        }
        
        AttachmentAddPartResponse addResponse = AttachmentEndpoint.addAttachmentPart(
                                                    attachment.getAttachmentKey(), 
                                                    dataType, 
                                                    part.getFileName(), 
                                                    part.getFileSize(),
                                                    previewSize > 0);
                
        // On success the response carries the part id and the upload descriptors for the preview
        // and the file. Either descriptor may convert to null, which leaves the matching id on the
        // part as it was.
        if (addResponse.getErrorCode() == 0) 
        {     
            // Create db objects and store
            MultimediaUpload previewUpload = MultimediaUpload.fromAmazonS3(addResponse.getPreviewAmazonS3Upload());
            MultimediaUpload upload  = MultimediaUpload.fromAmazonS3(addResponse.getAmazonS3Upload());
            
            // save part id
            part.setPartId(addResponse.getPartId());
            
            // If saving an upload record fails, the method returns before part.save. The part id
            // set above is then never stored, so the part is registered again on the next call.
            if (previewUpload != null) 
            {
                if (!previewUpload.save(context))
                {
                    return false;
                }
                
                // save preview connection
                part.setPreviewUploadId(previewUpload.getId());
            }
            
            if (upload != null)
            {
                if (!upload.save(context))
                {
                    return false;
                }
                
                // save upload connection
                part.setUploadId(upload.getId());
            }
            
            return part.save(context);
        }
        else
        {
        	// Saving the code lets uploadMultimediaAttachment turn 800 into result 2. The result
        	// of the save is ignored because false is returned either way.
        	part.setErrorCode(addResponse.getErrorCode());
        	part.save(context);
            return false;
        }
    }
    
    /**
     * Uploads an attachment part using the MultimediaUpload structure
     * 
     * @param context the context
     * @param messageId the ID of the message
     * @param part the attachment part
     * @param upload the upload
     * @param preview true if preview file
     * @return true if successful
     */
    protected boolean amazonUpload(final Context context, final long messageId, final MultimediaAttachmentPart part, MultimediaUpload upload, final boolean preview)
    {
        if (logger.isDebugEnabled()) logger.debug("uploading " + upload.getKey());

	    // There are at most two attempts, and a retry happens only while the status is still 500.
	    // A thrown exception leaves statusCode at this initial 500 and so retries. Any received
	    // status other than 500 ends the loop. Example: the first attempt throws an IOException
	    // and the second gets 204, so the method returns true. If the first attempt gets 403, the
	    // loop ends and 403 is stored on the part.
	    int tries = 2;
	    int statusCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;
	    boolean isError = false;
	    while (tries > 0 && statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) 
	    {
	        try
            {
	            // upload was already canceled
	            if (canceledUploads.contains(messageId)) 
	            {
	                return false;
	            }
	            
	            // The bucket name goes into the upload address the settings name; Locale.US keeps
	            // the formatting independent of the device language.
	            String serverUrl = String.format(Locale.US, context.getString(R.string.attachment_upload_url), upload.getBucketName());
                
                // Each attempt uses a new client with a 15-second connect timeout and a 60-second
                // socket timeout.
                HttpClient http = new DefaultHttpClient();

                HttpParams params = http.getParams();
                HttpConnectionParams.setConnectionTimeout(params, 15 * 1000);
                HttpConnectionParams.setSoTimeout(params, 60 * 1000);

                final HttpPost post = new HttpPost(serverUrl);
                
                post.setHeader(CoreProtocolPNames.USER_AGENT, Api.getUserAgent());
                
                List<Part> entityParts = new ArrayList<Part>(); 
                
                // These form fields come from the stored upload descriptor. The file field is
                // added after all of them, since a form POST upload expects the file as the last
                // field.
                entityParts.add(new StringPart("key", upload.getKey()));
                entityParts.add(new StringPart("AWSAccessKeyId", upload.getAwsAccessKeyId()));
                entityParts.add(new StringPart("acl", upload.getAcl()));
                entityParts.add(new StringPart("policy", upload.getPolicy()));
                entityParts.add(new StringPart("signature", upload.getSignature()));
                entityParts.add(new StringPart("Content-Type", upload.getContentType()));
                entityParts.add(new StringPart("Content-Disposition", upload.getContentDisposition()));
                entityParts.add(new StringPart("x-amz-storage-class", upload.getStorageClass()));
                
                // This runs on the watchdog thread. Aborting the post makes http.execute throw,
                // which lands in the generic catch and counts as an error. Exceptions from abort
                // itself are dropped.
                final InactivityListener listener = new InactivityListener()
                {
                    @Override
                    public void onInactivity()
                    {
                        try
                        {
                            post.abort();
                        }
                        catch (Exception e) {}
                    }
                };
                
                PartSource filePartSource = new PartSource() 
                {
		            @Override
		            public String getFileName() 
		            {
		                return null;
		            }
		            
		            @Override
		            public long getLength() 
		            {
		                // The declared length comes from the sizes stored on the part, not from
		                // the content. It is also passed to the inactivity stream for its progress
		                // logging.
		                return (preview ? part.getPreviewSize() : part.getFileSize());
		            }
		            
		            @Override
		            public InputStream createInputStream() throws IOException
		            {
		                // Every call opens a fresh stream from the content resolver and wraps it
		                // so that each byte read is counted for the watchdog.
		                InputStream is = context.getContentResolver()
		                        .openInputStream(preview ? part.getPreviewUri() : part.getDataUri());
                        
                        return new CheckInactivityStream(is, getLength(), listener);
		            }
		        };
	            
	            entityParts.add(new FilePart("file", filePartSource));
                
                Part[] parts = (Part[]) entityParts.toArray(new Part[entityParts.size()]);
                
                MultipartEntity multiPart =  new MultipartEntity(parts);
                
                post.setEntity(multiPart);
                
                ActiveUpload activeUpload = new ActiveUpload();
                activeUpload.messageId = messageId;
                activeUpload.post = post;
                if (logger.isDebugEnabled()) logger.debug("executing upload post");

                // The call blocks while the entity, and with it the file stream, is written on
                // this thread and the response arrives.
                HttpResponse response = http.execute(post);
                
                if (logger.isDebugEnabled()) logger.debug("finished upload post");
                // Only 204 No Content is treated as success below.
                statusCode = response.getStatusLine().getStatusCode();
                if (logger.isDebugEnabled()) logger.debug("upload response code: " + statusCode);
                isError = false;
            }
            catch (HttpResponseException e)
            {
            	// The status from the exception is handled like a normal response status, not as
            	// an error. It ends the loop unless it is 500.
            	statusCode = e.getStatusCode();
            	
            	if (logger.isDebugEnabled()) logger.debug("response exception code: " + statusCode);
            	
            	isError = false;
            }
	        catch (Exception e) 
	        {
	            logger.error("failed to upload file", e);
	            
	            // isError means no status came back from the server, so the part's error code is
	            // left as it was.
	            isError = true;
	        }
	        --tries;
	    }
	    
        if (statusCode == HttpStatus.SC_NO_CONTENT) 
        {
            return true;
        }
        
        // Example: a 403 response saves 403 on the part, which lets uploadMultimediaAttachment
        // reset it. A network failure on both attempts saves nothing and still returns false.
        if (!isError)
        {
        	part.setErrorCode(statusCode);
        	part.save(context);
        }
        
        return false;
    }
    
    private static class ActiveUpload
    {
        long messageId;
        HttpPost post;
    }
    
    /**
     * The watchdog calls this on its own thread when no byte was read during a whole check
     * interval.
     */
    interface InactivityListener
    {
        void onInactivity();
    }
    
    /**
     * Counts bytes as they are read and reports the count to a watchdog thread. Only the
     * single-byte read() is overridden, so bulk reads from the base InputStream pass through it
     * one byte at a time.
     */
    private class CheckInactivityStream extends InputStream
    {
        /**
         * The watchdog is created on the first read, so its first interval starts when the client
         * begins sending the file rather than when the entity is built.
         */
        private ActivityThread activityThread = null;
        private InputStream is;
        private long size;
        private long read = 0;
        private InactivityListener listener;
        
        public CheckInactivityStream(InputStream is, long size, InactivityListener listener)
        {
            this.is = is;
            this.size = size;
            this.listener = listener;
        }
        
        @Override
        public void close() throws IOException
        {
            // Closes the wrapped stream and flags the watchdog to stop once its current sleep
            // ends.
            super.close();
            is.close();
            activityThread.finish();
            if (logger.isDebugEnabled()) logger.debug(String.format("stream closed. read %d of %d bytes", read, size));
        }
        
        @Override
        public int read() throws IOException
        {
            if (activityThread == null) 
            {
                activityThread =  new ActivityThread();
                activityThread.start();
            }
            
            int result = is.read();
            if (result != -1)
            {
                ++read;
                activityThread.setRead(read);
                
                // Progress is logged every 102,400 bytes (100 × 1024).
                if ((read % (100 * 1024)) == 0) 
                {
                    if (logger.isDebugEnabled()) logger.debug(String.format("read %d of %d bytes", read, size));
                }
            }
            else
            {
                // Stopping the watchdog at end of stream keeps a fully sent upload from being
                // aborted while it waits for the server's response, since the count no longer
                // changes after this point.
                activityThread.finish();
                if (logger.isDebugEnabled()) logger.debug(String.format("finished. read %d of %d bytes", read, size));
            }
            
            
            return result;
        }
        
        /**
         * Every 30 seconds the thread compares the byte count with the count seen at its previous
         * wake-up. If nothing changed, it stops and calls the listener. A stall is therefore
         * caught 30 to 60 seconds after the last byte; for example, bytes stop at 40 s and the
         * wake-up at 90 s sees no change since 60 s.
         */
        class ActivityThread extends Thread
        {
            private boolean finished = false;
            private long read = 0; 
            private long lastCheck = 0;
            /**
             * The lock guards read and lastCheck, which the reading thread and the watchdog both
             * touch.
             */
            private final Object sync = new Object();
            
            public void finish() 
            {
                // This only sets the flag. The loop notices it after its current sleep, so the
                // thread can live up to 30 more seconds.
                finished = true;
            }
            
            @Override
            public void run()
            {
                while (!finished) 
                {
                    try
                    {
                        Thread.sleep(30 * 1000);
                        synchronized (sync) 
                        {
                            if (read == lastCheck) 
                            {
                                if (logger.isDebugEnabled()) logger.debug("stream is inactive!");
                                finished = true;
                                
                                if (listener != null)
                                {
                                    listener.onInactivity();
                                }
                            }
                            
                            lastCheck = read;
                        }
                    }
                    catch (InterruptedException e) {}
                }
            }
            
            public void setRead(long read) 
            {
                synchronized (sync) 
                {
                    this.read = read;
                }
            }
        }
    }
    
    /**
     * Sets an attachment part to uploaded which cascades the completing of the entire attachment
     * 
     * @param context the context
     * @param attachment the database object
     * @param part part to upload
     * @return true if part and attachment could be updated
     */
	protected boolean setAttachmentUploaded(Context context, MultimediaAttachment attachment, MultimediaAttachmentPart part)
    {     
        // The server is told first. The part is marked complete locally only when the endpoint
        // returns 0, and the result then depends on saving the part.
        if (AttachmentEndpoint.setPartUploaded(attachment.getAttachmentKey(), part.getPartId()).getErrorCode() == 0) 
        {  
            part.setComplete(true);
            
            return part.save(context);
        }
        
        return false;
    }

    /**
     * Uploads an attachment part to Amazon either the preview or the image
     * 
     * @param context the context
     * @param attachment the attachment database object
     * @param part part to upload
     * @return true if successful, false otherwise
     */
    protected boolean uploadAttachmentPart(Context context, MultimediaAttachment attachment, MultimediaAttachmentPart part)
    {
        long previewUploadId = part.getPreviewUploadId();
        long uploadId = part.getUploadId();
        
        Uri previewUri = part.getPreviewUri();
        
        // Load and upload preview to amazon S3 if a preview exists
        if (previewUploadId > 0 && previewUri != null) 
        {
            // A preview is sent only when both a preview upload id and a preview URI exist, and a
            // missing record for a positive id fails the whole part. The preview has no flag of
            // its own, so it is sent again on every retry until the file itself succeeds.
            MultimediaUpload previewUpload = MultimediaUpload.load(context, previewUploadId);
            
            if (previewUpload != null)
            {
                if (!amazonUpload(context, attachment.getMessageId(), part, previewUpload, true))
                {
                    return false;
                }
            }
            else
            {
                return false;
            }
        }
        
        // Load and upload image to amazon S3
        MultimediaUpload upload = MultimediaUpload.load(context, uploadId);
             
        if (upload != null) 
        {
            if (!amazonUpload(context, attachment.getMessageId(), part, upload, false))
            {
                return false;
            }
            else
            {
                // isUploaded is set only after the file upload succeeds, which lets
                // uploadMultimediaAttachment skip this step on later calls.
                part.setUploaded(true);
                
                return part.save(context);
            }
        }
        else
        {
            return false;
        }
    }

    @Override
    public void deleteAttachment(Context context, long messageId)
    {
        // The part records are deleted before the attachment record. The message is looked up on
        // its own, so it is deleted even when no attachment record exists. The cancel mark is
        // removed last, so an upload still running for this id keeps seeing it until the records
        // are gone.
        MultimediaAttachment attachment = MultimediaAttachment.getAttachment(context, messageId);
        
        // delete local attachment files and entries
        if (attachment != null) 
        {
            // Get all attachment parts of this attachment
            List<MultimediaAttachmentPart> attachmentParts = MultimediaAttachmentPart.list(context, attachment.getId());
            
            for (MultimediaAttachmentPart attachmentPart : attachmentParts)
            {
                attachmentPart.delete(context);
            }
            
            attachment.delete(context);
        }
        
        // delete corresponding message
        SmsMmsMessage msg = MessageManager.getMessage(context, messageId, 0);
        
        if (msg != null)
        {
            MessageManager.deleteMessage(context, msg, false);
        }
        
        // stop tracking the canceled upload
        canceledUploads.remove(Long.valueOf(messageId));
    }

}
