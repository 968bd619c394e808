/*
 * Verifies that the entered number belongs to this phone by sending an SMS with a random
 * four-digit pin to that same number and waiting for it to come back. Creation only reads the
 * intent and binds views. Each onResume that passes the permission check starts one attempt if
 * none is running. An attempt creates a timer, sends the SMS, turns on the pin receivers and
 * starts the countdown. onStop tears down both receiver and timer, so coming back to the screen
 * starts a new attempt with a new pin. The activity finishes with RESULT_OK when the pin matches.
 * It returns 0 when the pin does not match, -2 or -3 on timeout, and RESULT_CANCELED when the user
 * asks to change the number.
 */
package com.zenmevia.android.lib.activity.registration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.messaging.VerificationPinReceiver;
import com.zenmevia.android.lib.util.AlertUtil;
import com.zenmevia.android.lib.util.PermissionUtil;
import com.zenmevia.android.theme.activity.ToolbarActivity;

import org.apache.log4j.Logger;

import java.security.SecureRandom;

public class MsisdnVerifySmsSelfActivity extends ToolbarActivity implements OnClickListener {

    /**
     * Ticks once per second over 47 seconds. Each tick shows the current seconds value and then
     * lowers it, so the display runs 45, 44 … 0. The zero tick comes about 45 seconds in, with
     * time to spare before onFinish.
     */
    private class VerificationTimer extends CountDownTimer {

        private int seconds = 45;

        public VerificationTimer() {
            super(47000, 1000);
        }

        @Override
        public void onFinish() {
        }

        @Override
        public void onTick(long millisUntilFinished) {
            counter.setText(getString(R.string.verification_in_progress_counter, seconds));
            // On timeout, a nonzero fallback mode returns -2 so the caller can try another method,
            // while mode 0 returns -3. Either way the result is set only when the alert is
            // dismissed.
            if (seconds == 0 && !pinReceived) {
                if (fallbackMode != 0) {
                    AlertUtil
                    .createThemedDialog(MsisdnVerifySmsSelfActivity.this, R.string.alert_registration_title, R.string.alert_verify_no_pin_received_fallback_text,
                                                        true, false)
                                                        .setPositiveButton(R.string.button_ok_text, null).show()
                                                        .setOnDismissListener(new OnDismissListener() {
                                                            @Override
                                                            public void onDismiss(DialogInterface dialog) {
                                                                finish(-2);
                                                            }
                                                        });
                } else {
                    AlertUtil.createThemedDialog(MsisdnVerifySmsSelfActivity.this, R.string.alert_registration_title, R.string.alert_verify_no_pin_received_text,
                                                        true, false).setPositiveButton(R.string.button_ok_text, null).show()
                                                        .setOnDismissListener(new OnDismissListener() {
                                                            @Override
                                                            public void onDismiss(DialogInterface dialog) {
                                                                finish(-3);
                                                            }
                                                        });
                }
            }
            --seconds;
        }
    }

    /**
     * Wraps two receivers that run together. start enables the VerificationPinReceiver component
     * and registers this receiver for the pin broadcast, and stop reverses both steps.
     */
    private abstract class PinReceiver extends BroadcastReceiver {

        private Context context;

        public PinReceiver(Context context) {
            this.context = context;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.zenmevia.android.lib.VERIFICATION_PIN_RECEIVED".equals(intent.getAction())) {
                // A missing pin extra reads as -1, which can never equal a pin from 1000 to 9999.
                // A missing "old" flag reads as false.
                onPinReceived(intent.getIntExtra("verifyPin", -1), intent.getBooleanExtra("old", false));
            }
        }

        public void start() {
            VerificationPinReceiver.setEnabled(getApplicationContext(), true);
            context.registerReceiver(this, new IntentFilter("com.zenmevia.android.lib.VERIFICATION_PIN_RECEIVED"));
        }

        public void stop() {
            VerificationPinReceiver.setEnabled(getApplicationContext(), false);
            try {
                context.unregisterReceiver(this);
            } catch (IllegalArgumentException e) {
                if (logger.isDebugEnabled())
                    logger.debug("receiver already unregistered");
            }
        }

        protected abstract void onPinReceived(int pin, boolean old);
    }

    private static Logger logger = Logger.getLogger(MsisdnVerifyActivity.class);

    private int fallbackMode;

    private TextView counter;

    private String msisdn;

    private TextView msisdnText;

    private TextView changeMsisdn;

    private PinReceiver receiver;

    private boolean pinReceived = false;

    private VerificationTimer timer;

    /**
     * Starts as the default layout. The setContentView override below replaces it, and onCreate
     * inflates it.
     */
    private int contentViewId = R.layout.msisdn_verify_sms_activity;

    /**
     * Clearing both fields matters: requestPin only starts a new attempt while the timer field is
     * null.
     */
    private void cancelPinReceiver() {
        if (receiver != null) {
            receiver.stop();
            receiver = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void doMsisdnVerify() {
        // nextInt(9000) gives 0 to 8999, so the pin always has four digits, from 1000 to 9999.
        final int pin = new SecureRandom().nextInt(9000) + 1000;
        receiver = new PinReceiver(this) {

            @Override
            protected void onPinReceived(int verifyPin, boolean old) {
                // A broadcast flagged old is ignored unless it carries this pin. For example,
                // old=true with 4321 against pin 1234 does nothing. A fresh broadcast always
                // finishes: RESULT_OK on a match and 0 otherwise.
                if (!old || pin == verifyPin) {
                    finish(pin == verifyPin ? RESULT_OK : 0);
                }
            }
        };

        // Without SEND_SMS no message goes out, yet the receivers and the countdown still start.
        // The attempt can then only end by timeout or by a matching broadcast.
        if (PermissionUtil.checkPermissions(this, "android.permission.SEND_SMS")) {
            android.telephony.SmsManager smsManager = android.telephony.SmsManager.getDefault();
            String text = getString(R.string.registration_verify_sms_pin_text) + " " + getString(R.string.pin_verification_prefix) + " " + pin;
            smsManager.sendTextMessage(msisdn, null, text, null, null);
        }
        receiver.start();

        // timer was created in requestPin before this method was called; starting it here fails if
        // that order is lost.
        timer.start();
    }

    /**
     * The null check keeps repeated onResume calls from sending a second SMS while an attempt is
     * already running.
     */
    private void requestPin() {
        if (timer == null) {
            counter.setText(getString(R.string.verification_in_progress_counter, 45));
            timer = new VerificationTimer();
            doMsisdnVerify();
        }
    }

    /**
     * Protected so subclasses can end with a result code that carries the original number.
     */
    protected void finish(int result) {
        Intent data = new Intent();
        data.putExtra("msisdn", msisdn);
        setResult(result, data);
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.equals(changeMsisdn)) {
            finish(RESULT_CANCELED);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // The call goes to the superclass directly, because this class's own setContentView only
        // records the id.
        super.setContentView(contentViewId);

        initToolbar(false);
        getToolbar().setLogo(R.drawable.logo);

        Intent intent = getIntent();
        msisdn = intent.getStringExtra("msisdn");
        fallbackMode = intent.getIntExtra("fallbackMode", 0);

        changeMsisdn = (TextView) findViewById(R.id.changeMsisdn);
        changeMsisdn.setOnClickListener(this);
        changeMsisdn.setPaintFlags(changeMsisdn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        msisdnText = (TextView) findViewById(R.id.msisdn);
        msisdnText.setText(String.format(getString(R.string.verification_in_progress_your_number), msisdn));

        counter = (TextView) findViewById(R.id.counter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        int permissionResult = PermissionUtil.checkRequiredPermission(this, true, 255);
        // An attempt starts unless the permission helper returns -3.
        if (permissionResult != -3) {
            requestPin();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping in onStop means no pin is accepted while the screen is hidden.
        cancelPinReceiver();
    }

    // Only stores the layout id; it is applied in onCreate.
    @Override
    public void setContentView(int layoutId) {
        this.contentViewId = layoutId;
    }

}
