/*
 * Turns numeric error codes into alert dialogs. createDialog builds a dialog with a warning icon,
 * the given title and an OK button, then picks the message by code. showDialog builds and shows
 * it, and does nothing when createDialog returns null.
 */
package com.zenmevia.android.sms.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.view.WindowManager;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.R;

public class AlertUtil {

  public static void showDialog(Context context, int errorCode, int titleResId) {
    AlertDialog.Builder alert = createDialog(context, errorCode, titleResId);
    // A null builder means the code has no dialog, so nothing is shown.
    if (alert != null) {
      try {
        alert.show();
      }
      catch (WindowManager.BadTokenException e) {
        App.warn("Activity no longer running. Not showing dialog");
      }
    }
  }
  
  /**
   * Returns null only for code 307, so callers must check before showing. Any code without a case
   * gets the general text with the code passed as its format argument, e.g. 999.
   */
  public static AlertDialog.Builder createDialog(final Context context, int errorCode, int titleResId) {
    final AlertDialog.Builder alert = new AlertDialog.Builder(context)
      .setIcon(android.R.drawable.ic_dialog_alert)
      .setTitle(titleResId)
      .setPositiveButton(android.R.string.ok, null);
    
    switch(errorCode) {
      case 98:
        alert.setMessage(R.string.alert_rate_limit_text);
        break;
      case 99:
        alert.setMessage(R.string.alert_service_unavailable_text);
        // Code 99 replaces the OK button with a settings button and adds a cancel button.
        alert.setPositiveButton(R.string.button_settings_text, new DialogInterface.OnClickListener() {
          
          @Override
          public void onClick(DialogInterface dialog, int which) {
            try {
              // The wireless settings screen is tried first, and the general settings screen only
              // if no activity handles that intent. If neither resolves, the failure is only
              // logged.
              context.startActivity(App.getIntentSystemWirelessSettings());
            }
            catch (ActivityNotFoundException e1) {
              try {
                context.startActivity(App.getIntentSystemSettings());
              }
              catch (ActivityNotFoundException e2) {
                App.error("failed to open settings", e2);
              }
            }
          }
        });
        alert.setNegativeButton(R.string.button_cancel_text, null);
        break;
      case 101:
        alert.setMessage(R.string.alert_credentials_wrong_text);
        break;
      case 102:
        alert.setMessage(R.string.alert_password_format_wrong_text);
        break;
      case 103:
        alert.setMessage(R.string.alert_msisdn_already_exists_text);
        break;
      case 104:
        alert.setMessage(R.string.alert_password_reset_blocked_text);
        break;
      case 106:
        alert.setMessage(R.string.alert_user_device_limit_exceeded_text);
        break;
      case 107:
        alert.setMessage(R.string.alert_msisdn_not_exists_text);
        break;
      case 203:
        alert.setMessage(R.string.alert_recipients_over_limit_text);
        break;
      case 301:
        alert.setMessage(R.string.alert_payment_source_credit_not_enough_text);
        break;
      case 302:
        alert.setMessage(R.string.alert_payment_source_invalid_text);
        break;
      case 303:
        alert.setMessage(R.string.alert_payment_source_locked_text);
        break;
      case 304:
        alert.setMessage(R.string.alert_payment_source_limit_exceeded_text);
        break;
      case 305:
        alert.setMessage(R.string.alert_payment_failed_text);
        break;
      case 306:
        alert.setMessage(R.string.alert_payment_not_possible_text);
        break;
      case 307:
        // no dialog for this error code
        return null;
      case 310:
        alert.setMessage(R.string.alert_payment_token_invalid_text);
        break;
      case 311:
        alert.setMessage(R.string.alert_payment_token_used_text);
        break;
      case 312:
        alert.setMessage(R.string.alert_payment_token_limit_exceeded_text);
        break;  
      case 400:
        alert.setMessage(R.string.alert_validation_code_invalid_text);
        break;
      // 500 and 501 share one message.
      case 500:
      case 501:
        alert.setMessage(R.string.alert_msisdn_invalid_text);
        break;
      default:
        alert.setMessage(context.getString(R.string.alert_general_text, errorCode));
    }
    
    return alert;
  }
}
