/*
 * Reads and writes the settings of a single message widget; each widget id has its own private
 * SharedPreferences file named "message_widget_<id>", the same file the configure screen binds to.
 */
package com.zenmevia.android.lib.widget;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenmevia.android.lib.App;

public class MessageWidgetPreferences
{
    public static String getContent(int widgetId) {
        return getPreferences(widgetId).getString("content", null);
    }

    public static String getPreferenceName(int widgetId) {
        return "message_widget_"+widgetId;
    }

    private static SharedPreferences getPreferences(int widgetId) {
        return App.getContext().getSharedPreferences(getPreferenceName(widgetId), Context.MODE_PRIVATE);
    }

    public static int getTheme(int widgetId)
    {
        try {
            // The list preference stores the theme as a string; a missing or non-numeric value
            // makes parseInt throw, and 0 is returned.
            return Integer.parseInt(getPreferences(widgetId).getString("theme", null));
        }
        catch(Exception e) {
            return 0;
        }
    }

    public static boolean getUnreadOnly(int widgetId) {
        return getPreferences(widgetId).getBoolean("unreadOnly", true);
    }

    public static void setContent(int widgetId, String contentNumber)
    {
        SharedPreferences.Editor editor = getPreferences(widgetId).edit();
        // A null number removes the key, so getContent returns null again.
        editor.putString("content", contentNumber);
        editor.commit();
    }
}
