/*
 * Lets the user configure one conversation widget. It reads the widget id from the launching
 * intent, binds the preference screen to a private preference file named for that id, and shows
 * the chosen theme's label as its summary. Pressing OK broadcasts an update for that widget id
 * within this package and returns the launching intent as an OK result.
 */
package com.zenmevia.android.lib.widget;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.dialog.CrmMessageDialog;

@TargetApi(11)
public class ConversationWidgetConfigureActivity extends PreferenceActivity implements View.OnClickListener, Preference.OnPreferenceChangeListener
{
   private int widgetId = 0;
   
   private ListPreference theme = null;
   private View ok = null;
   
   @Override
   public void onClick(View v)
   {
      if(v.equals(ok))
      {
         Intent resultValue = new Intent("com.zenmevia.android.lib.CONVERSATION_WIDGET_UPDATED");
         resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
         // Limiting the broadcast to this package keeps other apps from receiving it.
         resultValue.setPackage(getPackageName());
         sendBroadcast(resultValue);
      
         setResult(RESULT_OK, getIntent());
         finish();
      }
   }
   
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.widget_preference_activity);
      ok = findViewById(R.id.ok);
      ok.setOnClickListener(this);
      
      widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
      
      PreferenceManager prefs = getPreferenceManager();
      prefs.setSharedPreferencesMode(MODE_PRIVATE);
      // This must be set before addPreferencesFromResource so the inflated preferences read and
      // write the per-widget file. For example, widget 7 uses conversation_widget_7.
      prefs.setSharedPreferencesName(ConversationWidgetPreferences.getPreferenceName(widgetId));
      addPreferencesFromResource(R.xml.conversation_widget_preferences);
      
      CrmMessageDialog.checkCrmEvent(this, 4);
      
      theme = (ListPreference)findPreference("theme");
      theme.setSummary(theme.getEntry());
      theme.setOnPreferenceChangeListener(this);
   }

   @Override
   public boolean onPreferenceChange(Preference preference, Object newValue)
   {
      if(preference.equals(theme) && (newValue instanceof String))
      {
         // The value is set here so that getEntry returns the new label before the summary is
         // refreshed. Returning true lets the framework persist the value as well.
         theme.setValue((String)newValue);
         theme.setSummary(theme.getEntry());
      }
      
      return true;
   }
}
