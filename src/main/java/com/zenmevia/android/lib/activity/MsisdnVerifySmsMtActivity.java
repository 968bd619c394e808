/*
 * Verifies a phone number by waiting for an SMS from the server that carries a pin. requestPin
 * asks the server with MsisdnVerifyTask. If the server accepts, a PinReceiver listens for the pin
 * broadcast while a 45-second VerificationTimer updates the counter and polls the delivery status
 * every 5 seconds. A pin finishes the activity with the pin as result code, and a REJECTED status
 * shows an alert and finishes. A timeout, or a 401 or 0 answer without a receiver, opens
 * MsisdnVerifySmsMtManualActivity and passes its result straight back. cancelPinReceiver is the
 * single shutdown point: it sets cancelTask, stops the receiver and cancels the timer.
 */
package com.zenmevia.android.lib.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmevia.android.theme.util.EasyTracker;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.messaging.VerificationPinReceiver;
import com.zenmevia.android.lib.net.api.MsisdnEndpoint;
import com.zenmevia.android.lib.net.api.MsisdnVerifyTask;
import com.zenmevia.android.lib.util.AlertUtil;
import com.zenmevia.api.domain.msisdn.MsisdnVerifyResponse;
import com.zenmevia.api.domain.msisdn.MsisdnVerifyStatusResponse;

import org.apache.log4j.Logger;

public class MsisdnVerifySmsMtActivity extends Activity implements View.OnClickListener {
    private static final int REQUEST_CODE_MANUAL = 1;
    /**
     * Length of the wait for an SMS, in seconds. It is also the first counter value shown and the
     * start value of the timer's own seconds field.
     */
    private static final int WAIT_SECONDS = 45;
    /**
     * With a 45-second wait, polls run at counter values 45, 40, ... 5, 0, which makes ten status
     * checks.
     */
    private static final int PIN_CHECK_INTERVAL = 5;
    private static Logger logger = Logger.getLogger(MsisdnVerifySmsMtActivity.class);

    private View changeMsisdn;
    private TextView msisdnText;
    private TextView counter;
    private VerificationTimer timer;

    private String msisdn;
    private int fallbackMode;
    /**
     * Set in cancelPinReceiver and cleared in requestPin. Both the task callback and the
     * status-check threads read it to ignore work that arrives after shutdown.
     */
    private boolean cancelTask = false;
    private PinReceiver receiver;
    private boolean pinReceived = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.msisdn_verify_sms_mt_activity);

        Intent intent = getIntent();
        msisdn = intent.getStringExtra("msisdn");
        fallbackMode = intent.getIntExtra("fallbackMode", 0);

        msisdnText = (TextView) findViewById(R.id.msisdn);
        changeMsisdn = findViewById(R.id.changeMsisdn);
        changeMsisdn.setOnClickListener(this);
        counter = (TextView) findViewById(R.id.counter);
        msisdnText.setText(msisdn);
        requestPin();
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    public void onClick(View v) {
        if(v.equals(changeMsisdn)) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Only the manual-entry activity is started for a result, so its result code is forwarded
     * unchanged without checking requestCode, and data is not forwarded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setResult(resultCode);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the pin receiver, turns VerificationPinReceiver off and stops the timer, so
        // nothing outlives the activity.
        cancelPinReceiver();
    }

    private void requestPin() {
        // Shows the full wait time before the first tick, which only comes once the server has
        // accepted.
        counter.setText(getString(R.string.verification_in_progress_counter, WAIT_SECONDS));
        cancelTask = false;
        // The timer is built here but started only in onPostExecute, after the server answers 0.
        timer = new VerificationTimer();
        doMsisdnVerify();
    }

    private void finish(int pin) {
        setResult(pin);
        finish();
    }

    private void doMsisdnVerify() {
        // The receiver is created before the request but registered only on success. This is why
        // stop must cope with a receiver that was never registered.
        receiver = new PinReceiver(this) {
            @Override
            protected void onPinReceived(int verifyPin) {
                MsisdnVerifySmsMtActivity.this.finish(verifyPin);
            }
        };

        new MsisdnVerifyTask(I18n.normalizeMsisdnApi(msisdn)) {
            @Override
            protected void onPostExecute(MsisdnVerifyResponse response) {
                // Drops the answer if the activity was shut down in the meantime, for example by
                // changing the number or by onDestroy.
                if(!cancelTask) {
                    int errorCode = response.getErrorCode();
                    // A 0 answer with a live receiver starts listening and the countdown together.
                    // A 401, or a 0 once the receiver is gone, goes to manual entry, and only 401
                    // shows the toast.
                    if(errorCode == 0 && receiver != null) {
                        receiver.start();
                        timer.start();
                    } else if(errorCode == 401
                            || errorCode == 0) {
                        if(errorCode == 401) {
                            Toast.makeText(MsisdnVerifySmsMtActivity.this,
                                    R.string.info_msisdn_verify_still_valid_text, Toast.LENGTH_LONG).show();
                        }
                        doManualVerify();
                    } else {
                        AlertUtil.showDialog(MsisdnVerifySmsMtActivity.this,
                                response.getErrorCode(),
                                R.string.alert_registration_title, null);
                    }
                }
            }
        }.execute();
    }

    /**
     * A dynamically registered listener for the pin broadcast. start and stop also switch
     * VerificationPinReceiver on and off through its static setEnabled.
     */
    private abstract class PinReceiver extends BroadcastReceiver {
        private Context context;

        public PinReceiver(Context context) {
            this.context = context;
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.zenmevia.android.lib.VERIFICATION_PIN_RECEIVED".equals(action)) {
                // A missing extra yields -1, which as a result code has the same value as
                // Activity.RESULT_OK.
                int pin = intent.getIntExtra(
                        "verifyPin", -1);
                // Shuts down before reporting, so a second pin broadcast is not handled and the
                // countdown cannot also open manual entry.
                cancelPinReceiver();
                onPinReceived(pin);
            }
        }

        public void start() {
            VerificationPinReceiver.setEnabled(getApplicationContext(), true);
            context.registerReceiver(this,
                    new IntentFilter("com.zenmevia.android.lib.VERIFICATION_PIN_RECEIVED"));
        }

        public void stop() {
            VerificationPinReceiver.setEnabled(getApplicationContext(), false);
            // Reached without registration when the server refused: doManualVerify then calls stop
            // on a receiver that start never registered, which throws IllegalArgumentException.
            try {
                context.unregisterReceiver(this);
            } catch(IllegalArgumentException e) {
                // already unregistered
                if(logger.isDebugEnabled()) {
                    logger.debug("receiver already unregistered");
                }
            }
        }

        protected abstract void onPinReceived(int verifyPin);
    }

    /**
     * Stops listening first, so an SMS that arrives late cannot finish this activity while manual
     * entry is open. It passes the number and fallbackMode on unchanged.
     */
    private void doManualVerify() {
        cancelPinReceiver();
        Intent intent = new Intent(this, MsisdnVerifySmsMtManualActivity.class);
        intent.putExtra("msisdn", msisdn);
        intent.putExtra("fallbackMode", fallbackMode);
        startActivityForResult(intent, REQUEST_CODE_MANUAL);
    }

    /**
     * cancelTask is set before anything else so that status threads and the task callback already
     * running see it. Setting receiver to null makes later calls skip stop.
     */
    private void cancelPinReceiver() {
        cancelTask = true;
        if(receiver != null) {
            receiver.stop();
            receiver = null;
        }

        if(timer != null) {
            timer.cancel();
        }
    }

    /**
     * Runs for 47000 ms with a tick every 1000 ms. That covers the 46 ticks from 45 down to 0 with
     * some margin, so the tick at 0 that opens manual entry comes before onFinish.
     */
    private class VerificationTimer extends CountDownTimer {
        private int seconds = WAIT_SECONDS;

        public VerificationTimer() {
            super((WAIT_SECONDS + 2) * 1000, 1000);
        }

        @Override
        public void onFinish() {
        }

        @Override
        public void onTick(long millisUntilFinished) {
            counter.setText(getString(R.string.verification_in_progress_counter, seconds));
            // At 45 the difference is 0, so a poll runs on the first tick. At 44 the remainder is
            // 1 and nothing runs; at 40 it is 5 and another poll runs.
            if((WAIT_SECONDS - seconds) % PIN_CHECK_INTERVAL == 0) {
                checkPinStatus();
            }
            // When the counter reaches 0, manual entry opens, and through cancelPinReceiver it
            // also cancels this timer.
            if(seconds == 0 && !pinReceived) {
                doManualVerify();
            }
            seconds--;
        }
    }

    /**
     * Each poll gets its own thread so the network call stays off the UI thread. Any exception is
     * only logged, so a failed poll just waits for the next one.
     */
    private void checkPinStatus() {
        new Thread() {
            @Override
            public void run() {
                if(!cancelTask) {
                    try {
                        final MsisdnVerifyStatusResponse resp =
                            MsisdnEndpoint.getVerifyStatus(I18n.normalizeMsisdnApi(msisdn));
                        if(resp.getErrorCode() == 0) {
                            // The server's numeric status is used as a position in Status. A value
                            // outside the enum throws ArrayIndexOutOfBoundsException, which the
                            // catch below logs.
                            Status status = Status.values()[resp.getStatus()];
                            // Only REJECTED ends the wait. All other statuses let the countdown
                            // and the receiver carry on.
                            switch(status) {
                                case REJECTED:
                                    showError(R.string.msisdn_verify_status_rejected_message);
                                    break;
                            }
                        }
                    } catch (Exception e) {
                        logger.error("failed to check verify sms status", e);
                    }
                };
            }

            // Switches to the UI thread, shuts down the receiver and timer first so no pin or
            // timeout can act afterwards, then finishes the activity when the alert is dismissed.
            private void showError(final int errorResId) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancelPinReceiver();
                        AlertDialog.Builder alert = AlertUtil.createThemedDialog(MsisdnVerifySmsMtActivity.this, null,
                                R.string.alert_registration_title, errorResId, true);
                        alert.setPositiveButton(android.R.string.yes, null);
                        alert.setCancelable(true);
                        AlertDialog dialog = alert.create();
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface dialog) {
                                finish();
                            }
                        });
                        dialog.show();
                    }
                });
            }
        }.start();
    }

    /**
     * The order must match the server's numeric codes, because ordinals are looked up by index in
     * checkPinStatus. Reordering or inserting constants changes which status is read as REJECTED.
     */
    private enum Status {
        PENDING,
        DELIVERED,
        UNDELIVERED,
        EXPIRED,
        REJECTED,
        DELETED
    };
}
