package com.zenmevia.android.lib.messaging;

/**
 * @brief Message send listener
 */
public interface SendMessageListener {

    /**
     * Error codes passed to onComplete; 0 means success.
     */
    public static final int ERROR_CODE_OK = 0;

    public static final int ERROR_CODE_NO_SERVICE = 9901;

    public static final int ERROR_CODE_UNKNOWN = 9999;

    /**
     * Message sent
     * 
     * @param message
     */
    public void onMessageSent(SmsMmsMessage message);

    /**
     * Execution complete
     * 
     * @param errorCode
     * @param transactionId
     */
    public void onComplete(int errorCode, int transactionId);
}
