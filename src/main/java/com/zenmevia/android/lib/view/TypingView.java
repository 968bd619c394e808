/*
 * Shows an animated three-dot typing indicator for one msisdn, based on the deadline that
 * TypingCache holds for it. The view registers as a TypingListener only while attached to a
 * window. Each listener callback posts startRunnable, which reads the deadline, fades the view in
 * and schedules stopRunnable for the time left; stopRunnable fades the view out again. Between the
 * fades, the three dot animations loop, chained through the end of dotAnimation3. onFinishInflate
 * must run before setMsisdn or any animation call, because it creates the dots and animations
 * these use.
 */
package com.zenmevia.android.lib.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.util.TypingCache;
import com.zenmevia.android.lib.util.typing.TypingListener;
import com.zenmevia.android.theme.util.ThemeUtil;

public class TypingView extends LinearLayout implements Animation.AnimationListener, TypingListener
{
	private ImageView dot1;
	private ImageView dot2;
	private ImageView dot3;
	private Animation fadeInAnimation;
	private Animation dotAnimation1;
	private Animation dotAnimation2;
	private Animation dotAnimation3;
	private Animation fadeOutAnimation;
	/**
	 * Set when the fade-in starts and cleared by stopAnimation; it prevents a second fade-in and
	 * ends the dot loop.
	 */
	private boolean animationActive;
	private boolean messageListModus;
	private boolean themingEnabled;
	/**
	 * Set once the tint is applied, so later starts do not tint the dots again.
	 */
	private boolean themed;
	private String msisdn;

	/**
	 * Both runnables are posted rather than called, so their work runs from the view's message
	 * queue; stopRunnable must be a single instance so removeCallbacks can cancel it.
	 */
	private final Runnable startRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			startAnimation(false);
		}
	};

	private final Runnable stopRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			stopAnimation(false);
		}
		
	};
	
	public TypingView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		dot1 = null;
		dot2 = null;
		dot3 = null;

		fadeInAnimation = null;
		dotAnimation1 = null;
		dotAnimation2 = null;
		dotAnimation3 = null;
		fadeOutAnimation = null;
		animationActive = false;
		
		messageListModus = false;
		themingEnabled = false;
		themed = false;
		
		msisdn = null;
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		
		TypingCache.getInstance().registerTypingListener(this);
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		
		TypingCache.getInstance().unregisterTypingListener(this);
	}
	
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		
		fadeInAnimation = new AlphaAnimation(0, 1);
		fadeInAnimation.setDuration(1000);
		fadeInAnimation.setFillAfter(true);
		
		dot1 = (ImageView) findViewById(R.id.dot1);
		dot2 = (ImageView) findViewById(R.id.dot2);
		dot3 = (ImageView) findViewById(R.id.dot3);
		
		dotAnimation1 = AnimationUtils.loadAnimation(getContext(), R.anim.typing_dot_animation);
		dotAnimation2 = AnimationUtils.loadAnimation(getContext(), R.anim.typing_dot_animation);
		dotAnimation3 = AnimationUtils.loadAnimation(getContext(), R.anim.typing_dot_animation);
		
		dotAnimation2.setStartOffset(600);
		dotAnimation3.setStartOffset(1200);
		
		fadeOutAnimation = new AlphaAnimation(1, 0);
		fadeOutAnimation.setDuration(1000);
		fadeOutAnimation.setFillAfter(true);
		
		fadeInAnimation.setAnimationListener(this);
		dotAnimation3.setAnimationListener(this);
		fadeOutAnimation.setAnimationListener(this);
		
		// GONE frees the row's space in message-list mode; INVISIBLE keeps the space reserved.
		// Later hides read the flag's value at the time they run.
		setVisibility(messageListModus ? View.GONE : View.INVISIBLE);
		setDotVisibility(View.INVISIBLE);
	}
	
	public void setMessageListModus(boolean messageListModus)
	{
		this.messageListModus = messageListModus;
	}
	
	public void setMsisdn(String msisdn)
	{
		// TextUtils.equals treats two nulls as equal, so setting the same msisdn again does not
		// restart the indicator.
		final boolean changed = !TextUtils.equals(this.msisdn, msisdn);
		this.msisdn = msisdn;
		
		if(this.msisdn == null)
		{
			stopAnimation(true);
		}
		else if(changed)
		{
			startAnimation(true);
		}
	}
	
	private void setDotVisibility(int visibility)
	{
		dot1.setVisibility(visibility);
		dot2.setVisibility(visibility);
		dot3.setVisibility(visibility);
	}
	
	private void startDotAnimation()
	{
		dot1.startAnimation(dotAnimation1);
		dot2.startAnimation(dotAnimation2);
		dot3.startAnimation(dotAnimation3);
	}
	
	/**
	 * With hideDots set, the view hides at once; otherwise it fades out, and onAnimationEnd does
	 * the final hiding.
	 */
	private void stopAnimation(boolean hideDots)
	{
		animationActive = false;
		
		// Cancels any pending scheduled stop so it cannot fire after this stop.
		removeCallbacks(stopRunnable);
		
		if(hideDots)
		{
			dot1.clearAnimation();
			dot2.clearAnimation();
			dot3.clearAnimation();
			
			clearAnimation();
			
			setDotVisibility(View.INVISIBLE);
			
			setVisibility(messageListModus ? View.GONE : View.INVISIBLE);
		}
		else
		{
			startAnimation(fadeOutAnimation);
		}
	}
	
	@Override
	public void onAnimationEnd(Animation animation)
	{
		if(animation.equals((fadeInAnimation)))
		{
			setDotVisibility(View.VISIBLE);
			
			startDotAnimation();
		}
		else if(animation.equals(dotAnimation3) && animationActive)
		{
			startDotAnimation();
		}
		else if(animation.equals(fadeOutAnimation))
		{
			setDotVisibility(View.INVISIBLE);
			
			setVisibility(messageListModus ? View.GONE : View.INVISIBLE);
		}
	}
	
	@Override
	public void onAnimationRepeat(Animation animation)
	{
	}
	
	@Override
	public void onAnimationStart(Animation animation)
	{
	}
	
	public void setThemingEnabled(boolean themingEnabled)
	{
		this.themingEnabled = themingEnabled;
	}
	
	@Override
	public void startAnimation()
	{
		post(startRunnable);
	}

	private void startAnimation(boolean hideDots)
	{
		if(themingEnabled && !themed)
		{
			dot1.setImageDrawable(ThemeUtil.getTintDrawable(dot1.getDrawable(), getContext().getResources().getColor(R.color.secondary_text_color)));
			dot2.setImageDrawable(ThemeUtil.getTintDrawable(dot2.getDrawable(), getContext().getResources().getColor(R.color.secondary_text_color)));
			dot3.setImageDrawable(ThemeUtil.getTintDrawable(dot3.getDrawable(), getContext().getResources().getColor(R.color.secondary_text_color)));
			
			themed = true;
		}

		// A value of 0 or less means the cache has no typing deadline for this msisdn. For
		// example, a deadline of now + 3000 schedules stopRunnable for 3000 ms later; a newer call
		// with a later deadline cancels that stop and reschedules it.
		long typingDisplayUntil = TypingCache.getInstance().getMsisdnTypingUntil(this.msisdn);
		if(typingDisplayUntil > 0)
		{
			long now = System.currentTimeMillis();
			
			if(now < typingDisplayUntil)
			{
				if(!animationActive)
				{
					animationActive = true;
					
					setVisibility(View.VISIBLE);
					startAnimation(fadeInAnimation);
				}
				
				removeCallbacks(stopRunnable);
				postDelayed(stopRunnable, typingDisplayUntil - now);
			}
			else
			{
				if(animationActive)
				{
					stopAnimation(false);
				}
			}
		}
		else if(hideDots)
		{
			stopAnimation(true);
		}
	}
}
