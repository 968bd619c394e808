/*
 * Detects verification PINs in SMS messages and reports them as an app-local broadcast. PINs reach
 * it in two ways: onReceive() checks each PDU of an incoming SMS, and a polling thread rescans
 * recent inbox messages every 3 s. setEnabled() turns both on or off together by toggling the
 * manifest component and starting or stopping the thread. The first PIN found by either path stops
 * the thread.
 */
package com.zenmevia.android.lib.messaging;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class VerificationPinReceiver extends BroadcastReceiver {

  private static Logger logger = Logger.getLogger(VerificationPinReceiver.class);

  /**
   * One polling thread at most; it is shared across calls through this static field and cleared by
   * stopThread().
   */
  private static Thread checkSms;

  /**
   * Searches the body for the resource prefix followed by optional whitespace and 4 to 6 digits,
   * ignoring case. The prefix is inserted into the regex as written, not quoted. With prefix
   * "PIN", the body "pin 12345" gives 12345. It returns -1 when nothing matches, and "0000" gives
   * 0, which callers also treat as no PIN.
   */
  private static int checkMessage(Context context, String body) {
    String prefix = context.getString(R.string.pin_verification_prefix);
    Pattern pattern = Pattern.compile(prefix + "\\s*(\\d{4,6})", Pattern.CASE_INSENSITIVE);
    Matcher matcher = pattern.matcher(body);
    if (matcher.find()) {
      try {
        return Integer.parseInt(matcher.group(1));
      } catch (NumberFormatException e) {
        logger.error("Failed to parse pin message", e);
      }
    }
    return -1;
  }

  private static void sendPinReceivedBroadcast(Context context, int verifyPin, boolean old) {
    Intent intent = new Intent("com.zenmevia.android.lib.VERIFICATION_PIN_RECEIVED");
    intent.putExtra("verifyPin", verifyPin);
    // "old" is true only for PINs found on the thread's first inbox scan, that is in messages that
    // were already there when polling began.
    intent.putExtra("old", old);
    // Limited to this app's package so that no other app receives the PIN.
    intent.setPackage(context.getPackageName());
    context.sendBroadcast(intent);
  }

  public static void setEnabled(Context context, boolean enabled) {
    context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, VerificationPinReceiver.class),
        enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP);

    if (enabled) {
      startThread(context);
    } else {
      stopThread();
    }
  }

  private static void startThread(final Context context) {
    if (checkSms == null) {
      checkSms = new Thread() {

        public void run() {
          boolean firstScan = true;
          // Fixed once, five minutes before the thread starts, so every scan covers the same
          // window and also picks up recently received messages.
          long runTime = System.currentTimeMillis() - (5 * 60 * 1000);
          while (!isInterrupted()) {
            if (logger.isDebugEnabled()) {
              logger.debug("checking inbox for pin");
            }
            for (SmsMmsMessage msg : MessageManager.getNewerMessages(App.getContext(), runTime, 0,
                10, 1)) {
              int pin = checkMessage(context, msg.getBody());
              if (pin > 0) {
                sendPinReceivedBroadcast(App.getContext(), pin, firstScan);
                // Sets the interrupt flag, so the sleep below throws at once and the while loop
                // exits.
                interrupt();
                break;
              }
            }
            if (firstScan) {
              firstScan = false;
            }
            try {
              Thread.sleep(3000);
            } catch (InterruptedException e) {
              // Restores the flag that the thrown exception cleared, so the loop condition sees it
              // and ends.
              interrupt();
            }
          }
        }
      };
      checkSms.start();
    }
  }

  private static void stopThread() {
    if (checkSms != null) {
      checkSms.interrupt();
      // Cleared so that a later startThread() creates a new thread.
      checkSms = null;
    }
  }

  public void onReceive(Context context, Intent intent) {
    if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
      try {
        Object[] pdus = (Object[]) intent.getSerializableExtra("pdus");
        // Each PDU is parsed and checked separately, so a PIN split across two parts of a message
        // is not found.
        for (Object pdu : pdus) {
          SmsMessage msg = SmsMessage.createFromPdu((byte[]) pdu);
          int pin = checkMessage(context, msg.getMessageBody());
          if (pin > 0) {
            stopThread();
            // Only a single-part message is aborted, so other receivers of an ordered broadcast
            // never see it; multi-part messages still pass through.
            if (pdus.length == 1) {
              abortBroadcast();
            }
            sendPinReceivedBroadcast(context, pin, false);
          }
        }
      } catch (Exception e) {
        logger.error("Failed to parse pin message", e);
      }
    }
  }
}
