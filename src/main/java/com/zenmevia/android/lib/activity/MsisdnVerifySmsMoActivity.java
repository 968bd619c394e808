/*
 * Verifies a phone number by having the device itself send an SMS. After the user confirms, a
 * worker thread gets a key from MsisdnEndpoint.createKey for the SIM operator and stores it in
 * SmsSentReceiver. The UI thread then texts that key to recipientAddress, with a PendingIntent
 * that broadcasts SMS_SENT_INTENT when sending ends. If the send succeeded, the receiver starts a
 * polling thread that calls checkKey every 10 seconds until a final answer arrives, and
 * handleRegistrationResult turns that answer into the activity result. Every error dialog
 * registers this activity as its dismiss listener, so dismissing any of them finishes the
 * activity.
 */
package com.zenmevia.android.lib.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.widget.TextView;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.net.api.MsisdnEndpoint;
import com.zenmevia.android.lib.theme.MysmsTheme;
import com.zenmevia.android.lib.theme.ThemedActivity;
import com.zenmevia.android.lib.util.AlertUtil;
import com.zenmevia.android.lib.util.MailUtil;
import com.zenmevia.api.domain.msisdn.MsisdnVerifyCheckKeyResponse;
import com.zenmevia.api.domain.msisdn.MsisdnVerifyCreateKeyResponse;

import org.apache.log4j.Logger;

public class MsisdnVerifySmsMoActivity extends ThemedActivity implements DialogInterface.OnDismissListener {
    /**
     * The same action string builds the sent PendingIntent and the receiver's IntentFilter, so the
     * two must stay equal for the send outcome to be seen.
     */
    private static final String SMS_SENT_INTENT
            = "com.zenmevia.android.lib.SMS_VERIFICATION_SENT";
    /**
     * 10 * 1000 ms, which is a 10-second pause between checkKey calls.
     */
    private static final int REGISTRATION_CHECK_INTERVAL = 10 * 1000;
    private static Logger logger = Logger.getLogger(MsisdnVerifySmsMoActivity.class);

    /**
     * Holds the polling thread, or null when none runs. startThread starts a thread only while
     * this is null, and stopThread sets it back to null.
     */
    private Thread checkKey = null;
    private SmsSentReceiver receiver = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // no title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.msisdn_verify_sms_mo_activity);

        TextView feedback = (TextView)findViewById(R.id.feedback);
        MailUtil.parseMailLink(this, feedback);

        String recipientAddress = getIntent().getStringExtra("recipientAddress");

        receiver = new SmsSentReceiver();
        // The receiver is registered before the dialog appears, so it is listening before any SMS
        // can be sent.
        registerReceiver(receiver, new IntentFilter(MsisdnVerifySmsMoActivity.SMS_SENT_INTENT));

        doSmsVerify(recipientAddress);
    }

    protected void onDestroy() {
        super.onDestroy();
        // Interrupts the polling so checkKey calls stop once the activity is gone. The receiver is
        // then unregistered because it was registered against this activity.
        stopThread();
        if(receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    @Override
    public void applyTheme(MysmsTheme theme) {
    }

    /**
     * Every error dialog in this class uses this listener, so closing any alert ends the activity
     * with whatever result is set at that moment.
     */
    public void onDismiss(DialogInterface dialog) {
        finish();
    }

    private void doSmsVerify(final String recipientAddress) {
        new AlertDialog.Builder(this)
        .setTitle(R.string.alert_registration_title)
        .setMessage(getString(R.string.registration_verify_sms_mo_text, recipientAddress))
        .setPositiveButton(R.string.button_ok_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ProgressDialog.show(
                        MsisdnVerifySmsMoActivity.this, null, getString(R.string.progress_wait_text), true);
                // Created inside the click callback on the UI thread, so runnables posted from the
                // worker thread below run on the main thread, where dialogs and SmsManager are
                // used.
                final Handler handler = new Handler();
                new Thread() {
                    @Override
                    public void run() {
                        final MsisdnVerifyCreateKeyResponse response = MsisdnEndpoint.createKey(getProvider());
                        final int errorCode = response.getErrorCode();
                        final String key = response.getKey();
                        if(errorCode == 0) {
                            // The key is stored before the SMS is sent, because the RESULT_OK
                            // branch of the sent broadcast passes it on to startThread.
                            receiver.setRegistrationKey(key);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Request code 0 and flags 0. The broadcast carries only
                                        // the action, and the send outcome arrives as the
                                        // receiver's result code.
                                        PendingIntent pi = PendingIntent.getBroadcast(
                                                MsisdnVerifySmsMoActivity.this, 0,
                                                new Intent(SMS_SENT_INTENT), 0);

                                        SmsManager smsManager = SmsManager.getDefault();
                                        // The key itself is the message body. The call passes no
                                        // service-centre address and no delivery-report intent, so
                                        // only the sent broadcast follows.
                                        smsManager.sendTextMessage(recipientAddress, null, key, pi, null);
                                    } catch (Exception e) {
                                        // Any exception while sending shows the same alert, with
                                        // code 9999, as a generic send failure reported to the
                                        // receiver.
                                        AlertDialog dialog = AlertUtil.createDialog(
                                                MsisdnVerifySmsMoActivity.this, 9999,
                                                R.string.alert_sending_title, theme).create();
                                        dialog.setOnDismissListener(MsisdnVerifySmsMoActivity.this);
                                        dialog.show();
                                    }
                                }
                            });
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog dialog =  AlertUtil.createDialog(
                                            MsisdnVerifySmsMoActivity.this, errorCode,
                                            R.string.alert_registration_title, theme).create();
                                    dialog.setOnDismissListener(MsisdnVerifySmsMoActivity.this);
                                    dialog.show();
                                };
                            });
                        }
                    };
                }.start();
            }
        })
        .setNegativeButton(R.string.button_cancel_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cancel sets the result explicitly before closing, so no key is requested and no
                // SMS is sent.
                MsisdnVerifySmsMoActivity.this.setResult(Activity.RESULT_CANCELED);
                MsisdnVerifySmsMoActivity.this.finish();
            }
        })
        .show();
    }

    /**
     * Runs on the UI thread, posted by the polling thread. On 0, the pin becomes the result code
     * and the number, normalized from the long the server returned, goes in the "msisdn" extra.
     * Otherwise the result is set to cancelled before the alert shows, and dismissing the alert
     * finishes the activity.
     */
    private void handleRegistrationResult(int errorCode, long msisdn, int pin) {
        if(errorCode == 0) {
            Intent data = new Intent();
            data.putExtra("msisdn",
                    I18n.normalizeMsisdn(msisdn));
            setResult(pin, data);
            finish();
        } else {
            AlertDialog dialog = AlertUtil.createDialog(this, errorCode,
                    R.string.alert_registration_title, theme).create();
            dialog.setOnDismissListener(this);
            setResult(Activity.RESULT_CANCELED);
            dialog.show();
        }
    }

    /**
     * Receives the sent-SMS broadcast and decides between polling for registration and showing a
     * sending error. It holds the key that the worker thread set.
     */
    private class SmsSentReceiver extends BroadcastReceiver {
        private String registrationKey;

        public void setRegistrationKey(String registrationKey) {
            this.registrationKey = registrationKey;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if(MsisdnVerifySmsMoActivity.SMS_SENT_INTENT.equals(intent.getAction())) {
                AlertDialog dialog = null;
                // getResultCode is the outcome that SmsManager attached to the sent
                // PendingIntent's broadcast.
                switch(getResultCode()) {
                    case Activity.RESULT_OK:
                        startThread(registrationKey);
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        dialog = AlertUtil.createDialog(context, 9999,
                                R.string.alert_sending_title, theme).create();
                        break;
                    // Any other send failure, such as no service or radio off, gets code 9901
                    // instead of 9999.
                    default:
                        dialog = AlertUtil.createDialog(context, 9901,
                                R.string.alert_sending_title, theme).create();
                }
                // dialog stays null only in the RESULT_OK case, where polling takes over instead
                // of an alert.
                if(dialog != null) {
                    dialog.setOnDismissListener(MsisdnVerifySmsMoActivity.this);
                    dialog.show();
                }
            }
        }
    }

    /**
     * Static and based on the application context, so it can be called from the worker thread.
     * getSimOperator returns the SIM's MCC+MNC string.
     */
    private static String getProvider() {
        TelephonyManager tm = (TelephonyManager) App.getContext().getSystemService(
                Context.TELEPHONY_SERVICE);
        return tm.getSimOperator();
    }

    /**
     * Starts at most one poller, because a second RESULT_OK broadcast finds checkKey already set.
     * The Handler is created here, in onReceive on the main thread, so posts reach the UI thread.
     */
    private void startThread(final String key) {
        if(checkKey == null) {
            final Handler handler = new Handler();
            checkKey = new Thread() {
                @Override
                public void run() {
                    // The loop ends only through the interrupt flag, which is set in three ways:
                    // by the thread itself after a final answer, by stopThread, or again in the
                    // sleep's catch.
                    while(!isInterrupted()) {
                        if(logger.isDebugEnabled()) {
                            logger.debug("checking registration");
                        }

                        final MsisdnVerifyCheckKeyResponse response = MsisdnEndpoint.checkKey(key);
                        // 403 and 99 count as "not yet" and polling continues. Any other code,
                        // success or failure, is final and is passed to handleRegistrationResult.
                        if(response.getErrorCode() != 403
                                && response.getErrorCode() != 99) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    handleRegistrationResult(response.getErrorCode(),
                                            response.getMsisdn(), response.getPin());
                                };
                            });
                            // Setting the flag makes the next Thread.sleep throw at once, so the
                            // loop exits without waiting another 10 seconds.
                            interrupt();
                        }
                        try {
                            Thread.sleep(REGISTRATION_CHECK_INTERVAL);
                        } catch (InterruptedException e) {
                            // Catching InterruptedException clears the flag, so it is set again
                            // here for the while condition to see it and stop.
                            interrupt();
                        }
                    };
                }
            };
            checkKey.start();
        }
    }

    /**
     * Only asks the thread to stop. A checkKey call already running is not cut short, and the loop
     * exits at its next sleep or condition check.
     */
    private void stopThread() {
        if(checkKey != null) {
            checkKey.interrupt();
            checkKey = null;
        }
    }
}
