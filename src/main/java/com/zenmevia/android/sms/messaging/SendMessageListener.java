/*
 * Receives sending results: each sent message, and a code per message id (0 OK, 9901 no service,
 * 9999 unknown).
 */
package com.zenmevia.android.sms.messaging;

public interface SendMessageListener {
  public static final int ERROR_CODE_OK = 0;
  public static final int ERROR_CODE_NO_SERVICE = 9901;
  public static final int ERROR_CODE_UNKNOWN = 9999;
  
  void onComplete(int messageId, int errorCode);
  
  void onMessageSent(SmsMmsMessage message);
}
