/*
 * Keeps small feedback-related values in the private preferences file shownFeedbacks: a shown flag
 * per feedback category, a newline-joined upload error log and the last SMS send error. Each write
 * goes through commit, which stores the change synchronously before returning.
 */
package com.zenmevia.android.sms.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.dialog.FeedbackDialog;

public class ShownFeedbackPreferences {
    
    private static final String PREFERENCE_NAME = "shownFeedbacks";
    private static final String PREFERENCE_SMS_SEND_ERROR = "smsSendError";
    private static final String PREFERENCE_UPLOAD_LOG = "uploadLog";
    
    private static SharedPreferences getPreferences() {
        return App.getContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }
    
    public static void setShown(Context context, FeedbackDialog.FeedbackCategory category) {
        setShown(category, true);
    }
    
    /**
     * Writes one boolean per category under the key from the category's toString().
     */
    public static void setShown(FeedbackDialog.FeedbackCategory category, boolean shown) {
        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor e = preferences.edit();
        e.putBoolean(category.toString(), shown);
        e.commit();
    }
    
    /**
     * Looks the flag up under the category's name(); an absent key reads as not shown.
     */
    public static boolean isShown(FeedbackDialog.FeedbackCategory category) {
        SharedPreferences preferences = getPreferences();
        return preferences.getBoolean(category.name(), false);
    }

    public static void clearUploadLog() {
        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor e = preferences.edit();
        e.remove(PREFERENCE_UPLOAD_LOG);
        e.commit();
    }
    
    /**
     * Reads the current log and writes it back with the new entry appended; e.g. a log "a" plus
     * "b" becomes "a\nb", while an absent or empty log becomes just "b".
     */
    public static void appendUploadLog(String uploadError) {
        SharedPreferences preferences = getPreferences();
        String last = getUploadLog();
        if(last == null) last = "";
        if(last.length() > 0) {
            last = (last + "\n");
        }
        last = (last + uploadError);
        SharedPreferences.Editor e = preferences.edit();
        e.putString(PREFERENCE_UPLOAD_LOG, last);
        e.commit();
    }
    
    /**
     * Null until something has been appended, and again after clearUploadLog.
     */
    public static String getUploadLog() {
        return getPreferences().getString(PREFERENCE_UPLOAD_LOG, null);
    }

    public static void setSmsSendError(String error) {
        SharedPreferences.Editor e = getPreferences().edit();
        e.putString(PREFERENCE_SMS_SEND_ERROR, error);
        e.commit();
    }

    /**
     * Null until an error has been stored.
     */
    public static String getSmsSendError() {
        return getPreferences().getString(PREFERENCE_SMS_SEND_ERROR, null);
    }
}
