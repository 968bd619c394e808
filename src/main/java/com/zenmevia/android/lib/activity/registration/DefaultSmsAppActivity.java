/*
 * Prompts for the default SMS role and reports how it ended to the caller. The button asks the
 * system through TelephonyUtil, and onResume closes the screen once the app is the default; the
 * optional skip clears the preference flag and returns RESULT_OK, while back returns
 * RESULT_CODE_EXIT. Tapping the window frame expands or collapses the info view with a height
 * animation. expanded and animationActive are shared by the tap handler and the animation
 * listeners, and only the listeners change them.
 */
package com.zenmevia.android.lib.activity.registration;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.util.TelephonyUtil;

/**
 * Asks the user to make this the default SMS app, and closes itself as soon as that is true. With
 * the extra skip it also offers to go on without, and then is not shown again by itself.
 */
public class DefaultSmsAppActivity extends Activity {
	/**
	 * Lets the caller tell a back-press exit apart from success.
	 */
	public static final int RESULT_CODE_EXIT = RESULT_FIRST_USER;
	
	/**
	 * Length of each expand or collapse animation in milliseconds.
	 */
	private static final int ANIMATION_DURATION = 400;
	/**
	 * frame takes the taps, info grows and shrinks, infoDummy supplies info's full height, button
	 * starts the request.
	 */
	private View frame, info, infoDummy, button;
	/**
	 * Set only when an animation ends, so it tells which way the next tap goes.
	 */
	private boolean expanded = false;
	/**
	 * True from the start to the end of an animation.
	 */
	private boolean animationActive = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.default_sms_app_activity);
		
		this.info = findViewById(R.id.info);
		this.infoDummy = findViewById(R.id.infoDummy);
		this.button = findViewById(R.id.button);
		
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The outcome is not read here; onResume sees it when the user comes back.
				TelephonyUtil.requestDefaultSmsApp(DefaultSmsAppActivity.this);		
			}
		});
		
		View skip = findViewById(R.id.skip);
		// Unless the extra is true, the skip view keeps the visibility the layout gives it.
		if (getIntent().getBooleanExtra("skip", false)) {
			skip.setVisibility(View.VISIBLE);
			skip.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// App.showDefaultAppScreen shows this screen while the flag is set.
					App.getAccountPreferences().setShowDefaultAppScreen(false);
					// Any result other than RESULT_CODE_EXIT makes SplashActivity open the app.
					setResult(RESULT_OK);
					finish();
				}
			});
		}
		
		frame = findViewById(R.id.windowFrame);
		frame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps during a running animation are ignored, so expand and collapse never
				// overlap.
				if (!animationActive) {
					if (expanded) {
						collapse(info, ANIMATION_DURATION);
					}
					else {
						// The hidden dummy view gives the target height, since info starts at zero
						// height.
						expand(info, infoDummy.getHeight(), ANIMATION_DURATION);
					}
				}
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume, so it closes once the user returns from the system dialog that
		// makes it the default.
		if (App.isDefaultSmsApp(this, false)) {
			// Finishing without setResult leaves RESULT_CANCELED, which SplashActivity also treats
			// as going on to the app.
			finish();
		}
	}
	
	@Override
	public void onBackPressed() {
		// RESULT_CODE_EXIT is RESULT_FIRST_USER, which differs from RESULT_OK and RESULT_CANCELED.
		setResult(RESULT_CODE_EXIT);
		finish();
	}
	
	private void expand(final View view, final int height, int duration) {
		// Zero height is set before the view becomes visible, so it does not show at full size for
		// a frame.
		view.getLayoutParams().height = 0;
		view.setVisibility(View.VISIBLE);
		
		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// Example: with height 200 at interpolated time 0.5, the view is 100 pixels tall.
				view.getLayoutParams().height = (int)(height * interpolatedTime);
				view.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				animationActive = true;
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				animationActive = false;
				// The last frame left the view at the full given height.
				expanded = true;
			}
		});
		animation.setInterpolator(new DecelerateInterpolator());
		animation.setDuration(duration);
		view.startAnimation(animation);
	}
	
	private void collapse(final View view, int duration) {
		// Captured once at the start; each frame shrinks from this value down to zero.
		final int initialHeight = view.getMeasuredHeight();
		
		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// On the last frame the view is hidden instead of set to zero height, so it takes
				// no layout space.
				if(interpolatedTime == 1f){
					view.setVisibility(View.GONE);
				}
				else{
					// Example: from 200 pixels at interpolated time 0.25 the view is 200 - 50 =
					// 150 pixels tall.
					view.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
					view.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		animation.setAnimationListener(new Animation.AnimationListener() {
		    @Override
		    public void onAnimationStart(Animation animation) {
		    	animationActive = true;
		    }
		    
		    @Override
		    public void onAnimationRepeat(Animation animation) {}
		    
		    @Override
		    public void onAnimationEnd(Animation animation) {
		    	animationActive = false;
		    	// The view is now GONE; the next expand sets its height to zero and makes it
		    	// visible again.
		    	expanded = false;
		    }
		});
		animation.setInterpolator(new DecelerateInterpolator());
		animation.setDuration(duration);

		view.startAnimation(animation);
	}
}
