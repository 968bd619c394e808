/*
 * Verifies a phone number by waiting for the verification pin to arrive by SMS. It starts a server
 * verify request, and once the server accepts, it registers a broadcast receiver for the pin and
 * starts a countdown. Every fifth tick, a background thread polls the server for the delivery
 * status. A REJECTED status ends the screen with RESULT_CANCELED after an error dialog. A new pin
 * finishes the screen, with the pin itself as the result code. When the countdown reaches zero,
 * the manual verification activity takes over, and its result is passed straight back to the
 * caller. The `cancelTask` flag, set whenever waiting stops, makes late server replies and pending
 * status checks do nothing.
 */
package com.zenmevia.android.lib.activity.registration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.messaging.VerificationPinReceiver;
import com.zenmevia.android.lib.net.api.MsisdnEndpoint;
import com.zenmevia.android.lib.net.api.MsisdnVerifyTask;
import com.zenmevia.android.lib.util.AlertUtil;
import com.zenmevia.android.theme.activity.ToolbarActivity;
import com.zenmevia.api.domain.msisdn.MsisdnVerifyResponse;
import com.zenmevia.api.domain.msisdn.MsisdnVerifyStatusResponse;

import org.apache.log4j.Logger;

/**
 * Verifies the number by waiting for an SMS containing the verification pin,
 * falling back to manual verification when the pin does not arrive in time.
 */
public class BaseMsisdnVerifySmsMtActivity extends ToolbarActivity implements View.OnClickListener {
	
	private static Logger logger = Logger.getLogger(BaseMsisdnVerifySmsMtActivity.class);
    
	private int contentViewId = R.layout.msisdn_verify_sms_activity;
	
	private String msisdn;
	
    private VerificationTimer timer;
    private TextView counter; 
    private TextView msisdnText;
    private TextView changeMsisdn;
    private PinReceiver receiver;
    private boolean cancelTask = false;
    private boolean pinReceived = false;
    private int fallbackMode;
    
    /**
     * `seconds` counts down from 45 by one on each tick, independent of millisUntilFinished. The
     * 47-second duration is two seconds longer than the 45 seconds shown.
     */
    private class VerificationTimer extends CountDownTimer {
    	
    	private int seconds = 45;
    	
    	public VerificationTimer() {
    		super(47000, 1000);
    	}
    	
		@Override
		public void onFinish() {
			// time is up
		}

		@Override
		public void onTick(long millisUntilFinished) {
			counter.setText(getString(R.string.verification_in_progress_counter, seconds));
			
			// True when seconds is 45, 40, …, 5 or 0. That gives a status check on the first tick
			// and every fifth tick after it, including the final one.
			if ((45 - seconds) % 5 == 0) { // only every 5 seconds
				// check for pin status on server
				checkPinStatus();
			}
			
			// At seconds 0 the manual screen is started. That call cancels this timer, so no
			// further ticks follow.
			if ((seconds == 0) && (pinReceived == false)) {
				// timeout reached; proceed with manual sms verification
				doManualVerify();
			}
			
			seconds--;
		}
    	
    }
    
	/**
	 * Stops the receiver and the timer before handing off, so a late pin or tick cannot act after
	 * the manual screen is open.
	 */
	protected void doManualVerify() {
		// unregister receiver
		cancelPinReceiver();
		
		// start activity to verify number manually
		Intent intent = new Intent(this, MsisdnVerifySmsMtManualActivity.class);
		intent.putExtra("msisdn", msisdn);
		intent.putExtra("fallbackMode", fallbackMode);
		startActivityForResult(intent, 1);
	}
    
    /**
     * The pin path calls this with the pin as resultCode. Every path through it adds the number as
     * the "msisdn" extra.
     */
    protected void finish(int resultCode) {
    	Intent returnIntent = new Intent();
		returnIntent.putExtra("msisdn", msisdn);
		setResult(resultCode, returnIntent);
		finish();
    }
	
    /**
     * Any result from the manual screen, including a cancel, is passed through unchanged, and this
     * screen closes.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// we came from manual verification, so finish here as well
		setResult(resultCode, data);
		finish();
	}

	/**
	 * Keeps the registering context, so that start and stop register and unregister on the same
	 * one.
	 */
	private abstract class PinReceiver extends BroadcastReceiver {
    	
    	private Context context;
    	
    	public PinReceiver(Context context) {
    		this.context = context;
    	}   	
    	
    	@Override
		public void onReceive(Context context, Intent intent) {
    		if ("com.zenmevia.android.lib.VERIFICATION_PIN_RECEIVED".equals(intent.getAction())) {
        		// A missing pin arrives as -1. The "old" flag lets the handler skip stale pins.
        		int verifyPin = intent.getIntExtra("verifyPin", -1);
        		boolean old = intent.getBooleanExtra("old", false);
	    		onPinReceived(verifyPin, old);
    		}
		}
    	
    	protected abstract void onPinReceived(int verifyPin, boolean old);
    	
    	public void start() {
    		VerificationPinReceiver.setEnabled(getApplicationContext(), true);
    		IntentFilter filter = new IntentFilter("com.zenmevia.android.lib.VERIFICATION_PIN_RECEIVED");
    		// From Android 13, RECEIVER_NOT_EXPORTED limits the dynamic receiver to broadcasts
    		// sent from this app.
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    			context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
    		} else {
    			context.registerReceiver(this, filter);
    		}
    	}

    	/**
    	 * Disables the VerificationPinReceiver component again. Unregistering a receiver that is
    	 * not registered throws IllegalArgumentException, which is logged here, so calling stop
    	 * twice does not crash.
    	 */
    	public void stop() {
    		VerificationPinReceiver.setEnabled(getApplicationContext(), false);
    		try {
    			context.unregisterReceiver(this);
    		} catch (IllegalArgumentException e) {
    			// receiver already unregistered
    			if (logger.isDebugEnabled()) {
    				logger.debug("receiver already unregistered");
    			}
    		}
    	}
    	
    }

    /**
     * Called from onDestroy, from the manual fallback, and from the rejected-status error. Nulling
     * `receiver` makes later calls skip stop().
     */
    private void cancelPinReceiver() {
        cancelTask = true;
		if (receiver != null) {
			receiver.stop();
			receiver = null;
		}
        if (timer != null) {
        	timer.cancel();
        }
    }
    
    /**
     * The constant order must match the server's numeric status, because the status is used as an
     * index into values(). An out-of-range value throws, and the catch below logs it.
     */
    private enum Status {
    	PENDING,
    	DELIVERED,
    	UNDELIVERED,
    	EXPIRED,
    	REJECTED,
    	DELETED
    };
    
    /**
     * Each call starts a new thread, so several checks can overlap. A check that starts after
     * cancellation returns at once.
     */
    private void checkPinStatus() {
    	// use a separate thread to keep the UI responsive
    	new Thread() {
    		
    		// Runs on the UI thread. It stops all waiting, and dismissing the dialog finishes with
    		// RESULT_CANCELED.
    		private void showError(final int message) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						cancelPinReceiver();
						AlertUtil.createThemedDialog(BaseMsisdnVerifySmsMtActivity.this, R.string.alert_registration_title, message, true, false).setPositiveButton(android.R.string.yes, null).setCancelable(true).show().
							setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									finish(RESULT_CANCELED);
								}
							});
					}
				});
    		}
    		@Override
    		public void run() {
    			if (cancelTask) {
    				return;
    			}
    			try {
    				MsisdnVerifyStatusResponse msisdnVerifyResponse = MsisdnEndpoint.getVerifyStatus(I18n.normalizeMsisdnApi(msisdn));
    				if (msisdnVerifyResponse.getErrorCode() == 0) {
    					Status status = Status.values()[msisdnVerifyResponse.getStatus()];
    					switch (status) {
    					case REJECTED:
    						// inform user and abort
    						showError(R.string.msisdn_verify_status_rejected_message);
    						break;
						default:
							break;
    					}
    				}
    			} catch (Exception ex) {
    				logger.error("failed to check verify sms status", ex);
    			}
    		}
    	}.start();
    }
    
    private void doMsisdnVerify() {
    	// The receiver is created before the request, so that a successful reply can start it.
    	// Pins flagged as old are ignored.
    	receiver = new PinReceiver(this) {
    		@Override
    		protected void onPinReceived(int pin, boolean old) {
    			if (!old) {
	    			finish(pin);
    			}
    		}	
    	};
    	
    	new MsisdnVerifyTask(I18n.normalizeMsisdnApi(msisdn)) {
    		@Override
			protected void onPostExecute(MsisdnVerifyResponse msisdnVerifyResponse) {
    			// Ignores a reply that arrives after waiting was cancelled, for example after the
    			// screen was destroyed.
    			if (cancelTask) {
    				return;
    			}
    			int errorCode = msisdnVerifyResponse.getErrorCode();
    			if (errorCode == 0 && receiver != null) {
					receiver.start();
					timer.start();
    			} else if ((errorCode == 401) 
    					|| (errorCode == 0)) { // fall back on manual verification
    				if (errorCode == 401) {
    					Toast.makeText(BaseMsisdnVerifySmsMtActivity.this, R.string.info_msisdn_verify_still_valid_text, Toast.LENGTH_LONG).show();
    				}
    				// switch to manual verification
    				doManualVerify();
				} else {
					// some other error occurred -> inform user
					AlertUtil.showDialog(BaseMsisdnVerifySmsMtActivity.this, msisdnVerifyResponse.getErrorCode(), R.string.alert_registration_title, false);
				}
    		}
    	}.execute();
    }
    
    /**
     * Resets the cancel flag and creates a fresh timer. The timer starts only once the server
     * accepts the verify request.
     */
    private void requestPin() {
    	counter.setText(getString(R.string.verification_in_progress_counter, 45));
        
    	// start timer and do verification
    	cancelTask = false;
    	timer = new VerificationTimer();
        doMsisdnVerify();    		
    }
	
	@Override
	protected void onCreate(Bundle icicle) {
		// requestWindowFeature must come before super.onCreate and before any content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(icicle);
		
		// Goes through super, because the override below only stores the layout id.
		super.setContentView(contentViewId);
		initToolbar(false);
		getToolbar().setLogo(R.drawable.logo);
		
		Intent intent = getIntent();
		msisdn = intent.getStringExtra("msisdn");
		fallbackMode = intent.getIntExtra("fallbackMode", 0);
		
		changeMsisdn = (TextView)findViewById(R.id.changeMsisdn);
		changeMsisdn.setOnClickListener(this);
		changeMsisdn.setPaintFlags(changeMsisdn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		
		msisdnText = (TextView)findViewById(R.id.msisdn);
		msisdnText.setText(String.format(getString(R.string.verification_in_progress_your_number), msisdn));
		counter = (TextView)findViewById(R.id.counter);
		
		requestPin();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		cancelPinReceiver();
	}
	
    @Override
    public void onClick(View v) {
    	if (v.equals(changeMsisdn)) {
    		finish(RESULT_CANCELED);
    	}
    }
    
	/**
	 * Stores the layout id without inflating it. A subclass can call this before super.onCreate to
	 * choose the layout. Calls made after onCreate change nothing on screen.
	 */
	@Override
	public void setContentView(int id) {
		contentViewId = id;
	}
	
}
