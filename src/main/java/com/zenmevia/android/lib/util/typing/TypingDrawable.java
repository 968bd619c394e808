/*
 * Stacks a contact avatar under a DotAnimation and listens to TypingCache for a phone number.
 * startAnimation posts a check of how long that number is typing. While that time lies ahead, it
 * restarts the dots and schedules stopRunnable to end them at that moment. destroy unregisters the
 * listener, stops the dots and detaches the callbacks.
 */
package com.zenmevia.android.lib.util.typing;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;

import com.zenmevia.android.lib.util.TypingCache;

public class TypingDrawable extends LayerDrawable implements TypingListener {

	private DotAnimation animation = null;

	private final Runnable stopRunnable = new Runnable() {
		public void run() {
			stopAnimation();
		}
	};

	private Handler handler = null;

	private String msisdn = null;

	/**
	 * Draws a ContactPicture in background and animated DotAnimation in
	 * foreground. Registers and unregisters itself from TypingCache.
	 */
	public TypingDrawable(Drawable avatar, String msisdn) {
		super(new Drawable[] { avatar, new DotAnimation() });
		// Layer 1 is the DotAnimation created in the super call above.
		this.animation = (DotAnimation) getDrawable(1);
		this.msisdn = msisdn;

		// set up handler
		handler = new Handler();
		animation.setHandler(handler);
		// The avatar's intrinsic height feeds the dot animation's scale.
		animation.setAvatarHeight(avatar.getIntrinsicHeight());

		// register typing listener
		TypingCache.getInstance().registerTypingListener(this);

		// start typing right away
		startAnimation();
	}

	public String getMsisdn() {
		return msisdn;
	}

	public void destroy() {
		TypingCache.getInstance().unregisterTypingListener(this);
		stopAnimation();
		setCallback(null);
		animation.setCallback(null);
	}

	public void startAnimation() {
		handler.post(new Runnable() {
			public void run() {
				// check, when to stop typing
				long end = TypingCache.getInstance()
						.getMsisdnTypingUntil(msisdn);
				// A result of zero or less leaves the animation exactly as it is.
				if (end > 0) {
					boolean animationActive = animation.isRunning();
					long now = System.currentTimeMillis();

					if (now < end) {
						// Stopping before starting resets curFrame to -1, so start runs from frame
						// 0 again.
						if (animationActive) {
							animation.stop();
						}
						animation.start();
						// Each new typing report replaces the earlier stop timer, so the latest
						// end time wins.
						handler.removeCallbacks(stopRunnable);
						handler.postDelayed(stopRunnable, end - now);
					} else if (animationActive) {
						stopAnimation();
					}

				}
			}
		});
	}

	private void stopAnimation() {
		handler.removeCallbacks(stopRunnable);
		animation.stop();
	}
}
