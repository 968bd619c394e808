/*
 * Maps a widget id to its own private preference file and reads the stored theme from that file.
 */
package com.zenmevia.android.lib.widget;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenmevia.android.lib.App;

public class ConversationWidgetPreferences
{
   public static String getPreferenceName(int appWidgetId)
   {
      return "conversation_widget_" + appWidgetId;
   }
   
   private static SharedPreferences getPreferences(int appWidgetId)
   {
      return App.getContext().getSharedPreferences(getPreferenceName(appWidgetId), Context.MODE_PRIVATE);
   }
   
   public static int getTheme(int appWidgetId)
   {
      SharedPreferences prefs = getPreferences(appWidgetId);
      try
      {
         // A missing theme yields null, which makes parseInt throw, so absent or non-numeric
         // values fall back to theme 0.
         return Integer.parseInt(prefs.getString("theme", null));
      }
      catch(Exception e)
      {
         return 0;
      }
   }
}
