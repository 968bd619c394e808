/*
 * Turns integer message status codes into localized status labels, with a scheduled date and time
 * for future scheduled messages. getStatusToDisplay is the entry point. In the conversation list
 * it labels every code statusToString knows. Elsewhere it first filters through
 * isInStateToDisplayAlways, so codes 0 and 2 give null there. isInFailureState matches exactly the
 * codes that statusToString labels as failed to send.
 */
package com.zenmevia.android.theme.util;

import android.content.Context;

import com.zenmevia.android.theme.R;

public class MessageStatusDisplay {

    public static String getStatusToDisplay(Context context, int status,
            boolean isFirstMessageInConversationList) {
        // Passes a scheduled date of 0, so status 4 can never count as in the future and is always
        // shown as sending.
        return getStatusToDisplay(context, status, 0L, isFirstMessageInConversationList);
    }

    private static String statusToString(Context context, int status, long scheduledDate) {
        // Unknown codes fall through to null, which callers get back as no label.
        switch (status) {
            case -13:
            case -11:
                return context.getString(R.string.message_status_failed_to_send);
            case -12:
                return context.getString(R.string.message_status_sending);
            case -10:
                return context.getString(R.string.message_status_uploading);
            case 0:
            case 1:
                return context.getString(R.string.message_status_sent);
            case 2:
                return context.getString(R.string.message_status_cod_delivered);
            case 3:
                return context.getString(R.string.message_status_cod_delivery_unsuccessful);
            case 4:
                // Only a date strictly after the current clock counts as scheduled. The label is
                // then the scheduled text, the formatted scheduling day and the time, joined by
                // single spaces. A past or equal date reads as sending.
                if (scheduledDate > System.currentTimeMillis()) {
                    MessageDateFormatter formatter = MessageDateFormatter.getInstance(context);
                    return String.format("%s %s %s", context.getString(R.string.message_status_scheduled), formatter.formatScheduling(scheduledDate), formatter.formatTime(scheduledDate));
                }
                return context.getString(R.string.message_status_sending);
            case 5:
            case 6:
                return context.getString(R.string.message_status_failed_to_send);
            default:
                return null;
        }
    }

    public static boolean isInFailureState(int status) {
        return status == 5
                || status == 6
                || status == -13
                || status == -11;
    }

    /**
     * Codes 0 and 2 are the only labelled codes left out, so outside the conversation list plain
     * sent and delivered messages get no label.
     */
    public static boolean isInStateToDisplayAlways(int status) {
        return status == 5
                || status == 6
                || status == -13
                || status == -11
                || status == 3
                || status == 4
                || status == -12
                || status == -10
                || status == 1;
    }

    public static String getStatusToDisplay(Context context, int status, long scheduledDate,
            boolean isDisplayedInConversationList) {
        if (isDisplayedInConversationList) {
            return statusToString(context, status, scheduledDate);
        } else {
            if (isInStateToDisplayAlways(status)) {
                return statusToString(context, status, scheduledDate);
            }
            return null;
        }
    }

}
