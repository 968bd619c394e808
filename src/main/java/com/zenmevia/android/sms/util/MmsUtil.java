/*
 * Handles MMS attachments in two steps. addAttachment starts an activity for a request code from
 * 200 to 205. setAttachment turns that activity's result, under the same code, into a
 * MessageAttachment. Codes 200 and 201 pick or capture an image, 202 and 203 pick or capture a
 * video, and 204 and 205 pick a ringtone or record sound. isAttachmentResult lets a caller route
 * only these codes to setAttachment. setAttachment checks the content type and shows a toast for a
 * wrong type or an oversized non-image file, returning null in those cases.
 */
package com.zenmevia.android.sms.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.Toast;

import com.google.android.mms.ContentType;
import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.messaging.MessageAttachment;

import java.io.File;

public class MmsUtil {
    
    /**
     * Target component for the code-205 recording intent.
     */
    public static ComponentName soundRecorder = new ComponentName("com.android.soundrecorder", "com.android.soundrecorder.SoundRecorder");
    public static ComponentName transactionService = new ComponentName("com.android.mms", "com.android.mms.transaction.TransactionService");
                    
    public static final int MAX_IMAGE_WIDTH = 640;
    public static final int MAX_IMAGE_HEIGHT = 480;
    /**
     * Passed in seconds as the capture duration limit.
     */
    public static final int MAX_VIDEO_LENGTH = 30;      // 30 seconds
    
    // 295kB
    public static final long MAX_SIZE = 295 * 1024;
    
    /**
     * Given to the camera as its output location for code 201.
     */
    public static final Uri URI_MMS_SCRAP = Uri.parse("content://mms/scrapSpace");
    /**
     * Built once, when the class loads, from the external storage directory.
     */
    public static final String MMS_SCRAP_FILE_PATH = Environment.getExternalStorageDirectory().getPath() + "/mms/scrapSpace/.temp.jpg";
    
    public static MessageAttachment setAttachment(Context context, int requestCode, Intent intent) {
        
        // Set when media was returned but its type is unsupported; it triggers a single toast
        // below.
        boolean wrongFileType = false;
        MessageAttachment attachment = null;
        
        // check for image
        if(requestCode == 200 || requestCode == 201) {
            Uri media = null;
            if(requestCode == 200) {
                media = intent.getData();
            }
            else {
                // After a capture, the scrap file is preferred. If it is absent, the most recently
                // added image in external storage is used instead.
                File scrapFile = new File(MMS_SCRAP_FILE_PATH);
                if(scrapFile.exists()) {
                    media = Uri.fromFile(scrapFile);
                }
                else {
                    Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String [] { MediaStore.Images.Media._ID }, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
                    if(cursor.moveToFirst()) {
                        int idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                        String id = cursor.getString(idColumn);
                        
                        media = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                    }
                    cursor.close();
                }
            }
            
            if(media != null) {
                // The image type comes from UriImage, not from a MediaStore column as for video
                // and audio.
                UriImage uriImage = new UriImage(context, media);
                String type = uriImage.getContentType();
                
                if(type != null && ContentType.isSupportedImageType(type)) {
                    // The attachment type numbers are 1 for image, 3 for video and 2 for audio.
                    // The size check below relies on type 1.
                    attachment = new MessageAttachment(1, media);
                    attachment.setContentType(type);
                }
                else {
                    wrongFileType = true;
                }
            }
        }
        
        // check for video
        if(requestCode == 202 || requestCode == 203) {
            Uri media = intent.getData();
            if(media != null) {
                String type = MmsUtil.getContentType(context, media, MediaStore.Video.Media.MIME_TYPE);
                
                if(type != null && ContentType.isSupportedVideoType(type)) {
                    attachment = new MessageAttachment(3, media);
                    attachment.setContentType(type);
                }
                else {
                    wrongFileType = true;
                }
            }
        }
        
        // check for sound
        if(requestCode == 204 || requestCode == 205) {
            Uri media = null;
            // The recorder returns its URI as the intent data, while the ringtone picker returns
            // it in an extra.
            if(requestCode == 205) {
                media = intent.getData();
            }
            else {
                media = (Uri)intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            }
            
            String type = media != null ? MmsUtil.getContentType(context, media, MediaStore.Audio.Media.MIME_TYPE) : null;
            
            // Choosing no sound or the default ringtone yields no attachment and no wrong-type toast.
            if(media != null && !Settings.System.DEFAULT_RINGTONE_URI.equals(media)) {
                if(type != null && ContentType.isSupportedAudioType(type)) {
                    attachment = new MessageAttachment(2, media);
                    attachment.setContentType(type);
                }
                else {
                    wrongFileType = true;
                }
            }
        }
        
        if(wrongFileType) {
            Toast.makeText(context, R.string.wrong_file_type, Toast.LENGTH_SHORT).show();
        }
        
        // check size of non-image attachments
        if(attachment != null && attachment.getType() != 1 && attachment.getSize(context) > MAX_SIZE) {
            Toast.makeText(context, R.string.exceed_message_size_limitation, Toast.LENGTH_SHORT).show();
            attachment = null;
        }
        
        return attachment;
    }
    
    /**
     * Queries the media URI and returns the named column only when exactly one row comes back;
     * otherwise it returns null. getColumnIndexOrThrow throws if the column is missing. The cursor
     * is closed in every case.
     */
    private static String getContentType(Context context, Uri media, String field) {
        Cursor cursor = context.getContentResolver().query(media, null, null, null, null);
        try {
            if((cursor != null) && (cursor.getCount() == 1)) {
                if (cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndexOrThrow(field));
                }
            }
        } finally {
            if(cursor != null)
                cursor.close();
        }
        return null;
    }
    
    public static boolean isAttachmentResult(int requestCode) {
        // The case labels fall through, so all six codes from 200 to 205 return true.
        switch(requestCode) {
            case 200 :
            case 201 :
                
            case 202 :
            case 203 :
                
            case 204 :
            case 205 :
                return true;
            default :
                return false;
        }
    }
    
    /**
     * The type doubles as the request code, so the result comes back under the same code. Values
     * outside 200 to 205 start nothing.
     */
    public static void addAttachment(Activity activity, int type) {
        switch(type) {
            case 200 :
                Intent pickImageIntent = new Intent(Intent.ACTION_GET_CONTENT);
                pickImageIntent.setType("image/*");
                Intent wrapperImagePickerIntent = Intent.createChooser(pickImageIntent, null);
                activity.startActivityForResult(wrapperImagePickerIntent, type);
                break;
            case 201 :
                Intent captureImageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                captureImageIntent.putExtra(MediaStore.EXTRA_OUTPUT, URI_MMS_SCRAP);
                activity.startActivityForResult(captureImageIntent, type);
                break;
            case 202 :
                Intent pickVideoIntent = new Intent(Intent.ACTION_GET_CONTENT);
                pickVideoIntent.setType("video/*");
                Intent wrapperVideoPickerIntent = Intent.createChooser(pickVideoIntent, null);
                activity.startActivityForResult(wrapperVideoPickerIntent, type);
                break;
            case 203 :
                // low quality / short duration (30s) / size 295kB
                Intent captureVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                // Quality 0 asks for low-quality capture, alongside the standard size and duration
                // limits.
                captureVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                captureVideoIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, MAX_SIZE);
                captureVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, MAX_VIDEO_LENGTH);
                // Extra keys beyond the standard MediaStore ones repeat the size limit as an int
                // and flag the request as MMS.
                captureVideoIntent.putExtra("mms", true);
                captureVideoIntent.putExtra("RequestedFrom", "mms");
                captureVideoIntent.putExtra("maxfilesize", (int)MAX_SIZE);
                captureVideoIntent.putExtra("showfilesize", true);
                activity.startActivityForResult(captureVideoIntent, type);
                break;
            case 204 :
                Intent pickAudioIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                // Hides the default and silent entries; setAttachment still ignores the default
                // ringtone if it comes back.
                pickAudioIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
                pickAudioIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                pickAudioIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_INCLUDE_DRM, false);
                activity.startActivityForResult(pickAudioIntent, type);
                break;
            case 205 :
                Intent recorderIntent = new Intent(Intent.ACTION_GET_CONTENT);
                // Asks for AMR audio from the recorder component named above.
                recorderIntent.setType("audio/amr");
                recorderIntent.setComponent(MmsUtil.soundRecorder);
                activity.startActivityForResult(recorderIntent, type);
                break;
        }
    }
}
