/*
 * Runs phone-number verification by mobile-originated SMS: the phone sends a server-issued key as
 * an SMS to the recipient address passed in the intent. Creation registers a receiver for the
 * SMS-sent broadcast and shows a confirmation dialog. Confirming checks permissions, fetches a key
 * from the server on a worker thread, and sends it by SmsManager. When the SMS is reported sent, a
 * single polling thread asks the server every ten seconds whether the key has been matched. The
 * final server answer either finishes the activity with the pin as its result code or shows an
 * alert. Dismissing any of these alerts closes the activity.
 */
package com.zenmevia.android.lib.activity.registration;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.Window;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.net.api.MsisdnEndpoint;
import com.zenmevia.android.lib.util.AlertUtil;
import com.zenmevia.android.lib.util.PermissionUtil;
import com.zenmevia.android.theme.activity.ToolbarActivity;
import com.zenmevia.api.domain.msisdn.MsisdnVerifyCheckKeyResponse;
import com.zenmevia.api.domain.msisdn.MsisdnVerifyCreateKeyResponse;

import org.apache.log4j.Logger;

public class MsisdnVerifySmsMoActivity extends ToolbarActivity implements OnDismissListener {

    /**
     * Receives the sent-status broadcast of the verification SMS and starts polling only when the
     * send succeeded. Every failure ends in an alert whose dismissal finishes the activity.
     */
    private class SmsSentReceiver extends BroadcastReceiver {

        /**
         * Written by the key-fetching thread before the SMS is sent, so it holds the key by the
         * time the sent broadcast arrives.
         */
        private String registrationKey;

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.zenmevia.android.lib.SMS_VERIFICATION_SENT".equals(intent.getAction())) {
                AlertDialog.Builder builder = null;
                // getResultCode carries the outcome the radio reported for the PendingIntent.
                // Generic failure and a null PDU share alert code 9999, and every other failure
                // code gets 9901.
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        startThread(registrationKey);
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        builder = AlertUtil.createDialog(context, 9999, R.string.alert_sending_title, false);
                        break;
                    default:
                        builder = AlertUtil.createDialog(context, 9901, R.string.alert_sending_title, false);
                        break;
                }
                // The builder stays null only in the success case, so an alert appears only after
                // a failed send.
                if (builder != null) {
                    AlertDialog alert = builder.show();
                    alert.setOnDismissListener(MsisdnVerifySmsMoActivity.this);
                }
            }
        }

        public void setRegistrationKey(String registrationKey) {
            this.registrationKey = registrationKey;
        }

    }

    private static Logger logger = Logger.getLogger(MsisdnVerifySmsMoActivity.class);

    /**
     * Holds the polling thread; it is non-null while polling runs and is reset only by stopThread.
     */
    private Thread checkKey = null;

    private String msisdn;

    private SmsSentReceiver receiver = null;

    private String recipientAddress;

    /**
     * Shows the recipient address the SMS will go to. OK goes through the permission check, and
     * Cancel returns a cancelled result.
     */
    private void doSmsVerify() {
        new AlertDialog.Builder(this)
        .setTitle(R.string.alert_registration_title)
        .setMessage(getString(R.string.registration_verify_sms_mo_text, recipientAddress))
        .setPositiveButton(R.string.button_ok_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Verification starts right away unless the permission helper returns -3. Any
                // other value, including a pending request, continues at once, and
                // startVerification checks SEND_SMS again itself.
                int permissionResult = PermissionUtil.checkRequiredPermission(MsisdnVerifySmsMoActivity.this, true, 255);
                if (permissionResult != -3) {
                    startVerification();
                }

            }
        })
        .setNegativeButton(R.string.button_cancel_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish(Activity.RESULT_CANCELED);
            }
        })
        .show();
    }

    private void finish(int result) {
        Intent data = new Intent();
        data.putExtra("msisdn", msisdn);
        setResult(result, data);
        finish();
    }

    /**
     * Returns the SIM operator code (MCC plus MNC) from TelephonyManager. The server uses it when
     * it creates a key.
     */
    private static String getProvider() {
        TelephonyManager manager = (TelephonyManager) App.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getSimOperator();
    }

    /**
     * Runs on the UI thread with the server's final answer. Success returns the pin as the result
     * code and the number the server matched, in normalized form. Failure shows an alert and sets
     * a cancelled result that carries the original number.
     */
    private void handleRegistrationResult(int errorCode, long longMsisdn, int pin) {
        if (errorCode == 0) {
            Intent data = new Intent();
            data.putExtra("msisdn", I18n.normalizeMsisdn(longMsisdn));
            setResult(pin, data);
            finish();
        } else {
            AlertDialog alert = AlertUtil.createDialog(MsisdnVerifySmsMoActivity.this, errorCode, R.string.alert_registration_title, false).show();
            alert.setOnDismissListener(MsisdnVerifySmsMoActivity.this);

            Intent data = new Intent();
            data.putExtra("msisdn", msisdn);
            // The activity is not finished here. The cancelled result takes effect when the
            // alert's dismissal calls finish in onDismiss.
            setResult(Activity.RESULT_CANCELED, data);
        }
    }

    /**
     * Starts the poller at most once, because the null check skips the call when a poller is
     * already running.
     */
    private void startThread(final String key) {

        if (checkKey == null) {

            // The Handler binds to the calling thread's looper, here the UI thread running
            // onReceive. This way handleRegistrationResult runs where it can show dialogs.
            final Handler handler = new Handler();

            checkKey = new Thread() {

                @Override
                public void run() {

                    while (!isInterrupted()) {

                        if (logger.isDebugEnabled()) {
                            logger.debug("checking registration");
                        }

                        final MsisdnVerifyCheckKeyResponse resp = MsisdnEndpoint.checkKey(key);

                        // Codes 403 and 99 mean "keep polling". Any other code, zero included, is
                        // final and goes to the UI thread.
                        if (resp.getErrorCode() != 403 && resp.getErrorCode() != 99) {

                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    handleRegistrationResult(resp.getErrorCode(), resp.getMsisdn(), resp.getPin());
                                }

                            });

                            // Setting the interrupt flag makes the next sleep throw at once. The
                            // catch sets the flag again, so the while condition ends the loop
                            // without waiting another ten seconds.
                            interrupt();
                        }

                        try {
                            // One server request every 10,000 ms while no final answer has
                            // arrived.
                            sleep(10000);
                        } catch (InterruptedException e) {
                            interrupt();
                        }
                    }
                }
            };
            checkKey.start();
        }
    }

    /**
     * Without SEND_SMS the activity closes with a cancelled result. Otherwise the key request runs
     * off the UI thread, and its outcome is posted back through a Handler made on the UI thread.
     */
    private void startVerification() {
        if (!PermissionUtil.checkPermissions(this, "android.permission.SEND_SMS")) {
            finish(Activity.RESULT_CANCELED);
        } else {
            final ProgressDialog progressDialog = ProgressDialog.show(this, null, getString(R.string.progress_wait_text), true);

            final Handler handler = new Handler();

            Thread thread = new Thread() {
                @Override
                public void run() {

                    final MsisdnVerifyCreateKeyResponse resp = MsisdnEndpoint.createKey(getProvider());
                    final int errorCode = resp.getErrorCode();
                    final String key = resp.getKey();

                    if (errorCode == 0) {
                        // The key goes into the receiver before the SMS is sent, so the sent
                        // broadcast can hand it to startThread.
                        receiver.setRegistrationKey(key);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The PendingIntent fires the same action the receiver
                                    // registered in onCreate, so it is how a send result reaches
                                    // SmsSentReceiver.
                                    PendingIntent sentPI = PendingIntent
                                    .getBroadcast(MsisdnVerifySmsMoActivity.this, 0, new Intent(
                                            "com.zenmevia.android.lib.SMS_VERIFICATION_SENT"), 0);
                                    // The SMS body is the server key itself, sent to the recipient
                                    // address taken from the launching intent.
                                    SmsManager.getDefault().sendTextMessage(recipientAddress, null, key, sentPI, null);
                                } catch (Exception e) {
                                    // Any exception from building the intent or sending is
                                    // reported with alert code 9999. That alert's dismissal closes
                                    // the activity.
                                    AlertDialog alert = AlertUtil
                                    .createDialog(MsisdnVerifySmsMoActivity.this, 9999, R.string.alert_sending_title, false).show();
                                    alert.setOnDismissListener(MsisdnVerifySmsMoActivity.this);
                                }
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog alert = AlertUtil.createDialog(MsisdnVerifySmsMoActivity.this, errorCode, R.string.alert_registration_title, false)
                                        .show();
                                alert.setOnDismissListener(MsisdnVerifySmsMoActivity.this);
                            }
                        });
                    }
                    // The progress dialog is dismissed after both branches have only posted their
                    // UI work. The dialog may therefore close before the SMS is sent or the alert
                    // appears.
                    progressDialog.dismiss();
                };
            };
            thread.start();
        }
    }

    /**
     * Interrupts the poller and clears the field, so a later startThread could start a new one.
     */
    private void stopThread() {
        if (checkKey != null) {
            checkKey.interrupt();
            checkKey = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful return for request 254 resumes verification; every other result goes to the
        // base class.
        if (requestCode == 254 && resultCode == Activity.RESULT_OK) {
            startVerification();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msisdn_verify_sms_mo_activity);

        initToolbar(false);
        getToolbar().setLogo(R.drawable.logo);

        Intent intent = getIntent();
        msisdn = intent.getStringExtra("msisdn");
        recipientAddress = intent.getStringExtra("recipientAddress");

        // The receiver is registered before the dialog appears, so no sent broadcast is missed. It
        // stays registered until onDestroy.
        receiver = new SmsSentReceiver();
        registerReceiver(receiver, new IntentFilter("com.zenmevia.android.lib.SMS_VERIFICATION_SENT"));

        doSmsVerify();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the poller here keeps it from posting results to a destroyed activity. The
        // stopped poller can still finish one last request before it sees the interrupt.
        stopThread();
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        finish();
    }

}
