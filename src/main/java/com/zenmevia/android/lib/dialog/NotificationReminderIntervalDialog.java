/*
 * Number-picker dialog for the notification reminder interval. It opens on the stored interval,
 * passes 0, 60 and 1 along with the title and header resources to NumberPickerDialog, and saves
 * the picked value back to account preferences.
 */
package com.zenmevia.android.lib.dialog;

import android.content.Context;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;

public class NotificationReminderIntervalDialog extends NumberPickerDialog
{
  public NotificationReminderIntervalDialog(Context context)
  {
    super(context,
        App.getAccountPreferences().getNotificationReminderInterval(),
        0,
        60,
        1,
        R.string.preference_notification_reminder_title,
        R.string.preference_notification_reminder_header);
  }

  @Override
  public void onNumberSet(int interval)
  {
    App.getAccountPreferences().setNotificationReminderInterval(interval);
  }
}
