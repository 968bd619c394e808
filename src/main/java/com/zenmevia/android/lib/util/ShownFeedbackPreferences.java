/*
 * Keeps feedback-related state in the private "shownFeedbacks" shared preferences: a shown flag
 * per feedback category, a growing upload log, and a stored SMS send error string. Every write
 * uses commit(), so it reaches storage before the method returns.
 */
package com.zenmevia.android.lib.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.dialog.FeedbackDialog;
import com.zenmevia.android.theme.util.StringUtil;

import org.apache.log4j.Logger;

public class ShownFeedbackPreferences {

    private static Logger logger = Logger.getLogger(ShownFeedbackPreferences.class);

    /**
     * Logs the entry at debug level, then appends it to the stored log. Each entry is cut with
     * ellipsizeName at a limit of 1024, but the log as a whole has no cap.
     */
    public static void appendUploadLog(String log) {
        if (logger.isDebugEnabled()) {
            logger.debug(log);
        }

        SharedPreferences preferences = getPreferences();

        String current = getUploadLog();
        if (current == null) {
            current = "";
        }
        // The newline goes only between entries, so the first entry has no leading blank line.
        if (current.length() > 0) {
            current += "\n";
        }
        String newUploadLog = current + StringUtil.ellipsizeName(log, 1024);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("uploadLog", newUploadLog);
        editor.commit();
    }

    public static void clearUploadLog() {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.remove("uploadLog");
        editor.commit();
    }

    private static SharedPreferences getPreferences() {
        return App.getContext().getSharedPreferences("shownFeedbacks", Context.MODE_PRIVATE);
    }

    public static String getSmsSendError() {
        SharedPreferences preferences = getPreferences();
        return preferences.getString("smsSendError", null);
    }

    public static String getUploadLog() {
        SharedPreferences preferences = getPreferences();
        return preferences.getString("uploadLog", null);
    }

    /**
     * Looks up the key made from the enum constant's name(). It is false until setShown has stored
     * a value.
     */
    public static boolean isShown(FeedbackDialog.FeedbackCategory category) {
        SharedPreferences preferences = getPreferences();
        return preferences.getBoolean(category.name(), false);
    }

    /**
     * The context argument is not used. This only marks the category as shown.
     */
    public static void setShown(final Context activity, final FeedbackDialog.FeedbackCategory category) {
        setShown(category, true);
    }

    public static void setShown(final FeedbackDialog.FeedbackCategory category, boolean shown) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean(category.toString(), shown);
        editor.commit();
    }
}
