/*
 * Catches a numeric verification PIN from one configured sender in two ways: a receiver for
 * incoming SMS broadcasts, and a thread that polls that sender's inbox thread. Both pass the
 * address and body through checkMessage. A positive PIN is sent as an int extra in a broadcast
 * limited to this app's package. setEnabled turns the receiver component on or off, stores the
 * sender address and starts or stops the polling thread. The address and the thread are static, so
 * every instance shares them.
 */
package com.zenmevia.android.sms.messaging;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.SmsMessage;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.i18n.I18n;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VerificationPinReceiver extends BroadcastReceiver {
  
  public static final String INTENT_VERIFICATION_PIN_RECEIVED = "com.zenmevia.android.sms.VERIFICATION_PIN_RECEIVED";
  
  public static final String INTENT_EXTRA_INT_PIN = "verifyPin"; 
  
  private static final String INTENT_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
  
  // extract pin at the end of the message
  private static final Pattern PIN_REGEX = Pattern.compile("[^\\d](\\d+)$");
  
  // inbox polling interval in milliseconds
  private static final int PIN_CHECK_INTERVAL = 3000;
  
  /**
   * Compared with the normalized originating address; setEnabled overwrites it, and a null value
   * makes every message fail the check.
   */
  private static String pinSenderAddress = "mysms";
  
  private static Thread checkSms = null;

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    
    if (INTENT_SMS_RECEIVED.equals(action)) {      
      try {
        // The raw PDUs of the received SMS; any failure while parsing them is caught and logged
        // below.
        Object[] pdus = (Object[]) (Object[]) intent.getSerializableExtra("pdus");

        for (Object pdu : pdus) {
          SmsMessage msg = SmsMessage.createFromPdu((byte[]) pdu);

          int pin = checkMessage(msg.getOriginatingAddress(), msg.getMessageBody());
          if(pin > 0) {
            // The broadcast is stopped only when the PIN came in a single-PDU message;
            // abortBroadcast affects ordered broadcasts only.
            if(pdus.length == 1) {
              abortBroadcast();
            }
            sendPinReceivedBroadcast(context, pin);
          }
        }
      } catch (Exception e) {
        App.error("Failed to parse pin message", e);
      }
    }
  }
  
  /**
   * Returns -1 when the sender does not match or no trailing number follows a non-digit. A number
   * too large for int also gives -1. For "Your PIN is 4821" the result is 4821.
   */
  private static int checkMessage(String address, String body) {
    int pin = -1;
    
    // pin sender must be set and match originating address
    if((pinSenderAddress != null) 
            && pinSenderAddress.equals(I18n.normalizeMsisdn(address))) {
      Matcher m = PIN_REGEX.matcher(body);
      if(m.find()) {
        try {  
          pin = Integer.parseInt(m.group(1));
        } catch(NumberFormatException e) {
          App.error("Failed to parse pin message", e);
          pin = -1;
        }
      }
    }
    
    return pin;
  }
 
  private static void sendPinReceivedBroadcast(Context context, int pin) {
    Intent pinReceived = new Intent(INTENT_VERIFICATION_PIN_RECEIVED);
    // Limiting the intent to this package keeps the PIN inside the app.
    pinReceived.setPackage(context.getPackageName());
    pinReceived.putExtra(INTENT_EXTRA_INT_PIN, pin);
    context.sendBroadcast(pinReceived);
  }
  
  public static void setEnabled(Context context, boolean enabled, String senderAddress) {
    PackageManager packageManager = context.getPackageManager();    
    ComponentName componentName = new ComponentName(context, VerificationPinReceiver.class);
  
    // DONT_KILL_APP keeps the running process alive while the component state changes.
    packageManager.setComponentEnabledSetting(componentName, enabled 
        ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        
    pinSenderAddress = senderAddress;
    
    if(enabled) {
      startThread();
    } else {
      stopThread();
    }
  }
  
  private static void startThread() {
    if(checkSms == null) {
      checkSms = new Thread() {
        public void run() {
          // Messages up to five minutes older than the thread's start are still scanned.
          long minTime = System.currentTimeMillis() - 5 * 60 * 1000l;
          
          // Loops until a PIN is found or the thread is interrupted. Thread.sleep clears the
          // interrupt flag when it throws, so the catch interrupts again to end the loop.
          while (!isInterrupted()) {
            
            // try to get inbox messages for sender address
            long threadId = MessageManager.getThreadIdFromCanonicalAddresses(App.getContext(), new String[] { pinSenderAddress });
            
            boolean pinReceived = false;
            List<SmsMmsMessage> messages = MessageManager.getMessagesFromDate(App.getContext(), threadId, minTime);
  
            for(SmsMmsMessage msg : messages) {
              int pin = checkMessage(msg.getAddress(), msg.getBody());
              if(pin > 0) {
                pinReceived = true;
                sendPinReceivedBroadcast(App.getContext(), pin);
                break;
              }
            }
            
            if(pinReceived) {
              // Self-interrupt ends the loop after the first PIN has been broadcast.
              interrupt();
            } else {
              try {
                Thread.sleep(PIN_CHECK_INTERVAL);
              } catch (InterruptedException e) {
                interrupt();
              } 
            }
          }
        }
      };
      checkSms.start();
    }
  }
  
  /**
   * Clearing the reference lets a later startThread create a new thread.
   */
  private static void stopThread() {
    if(checkSms != null) {
      checkSms.interrupt();
      checkSms = null;
    }
  }
}
