/*
 * Exposes a single shared instance that wraps a Google Analytics Tracker and sends screen views,
 * events, timings and social hits. setContext must run before any hit goes out; until then, and
 * while the app is opted out, every send returns without doing anything. Screen, timing and social
 * hits carry the store string as custom dimension 1, and "firstStart" as dimension 2 after
 * setFirstStart has been called. activityStart sends a screen view named after the activity's
 * class.
 */
package com.zenmevia.android.theme.util;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zenmevia.android.theme.R;

public class EasyTracker {

	/**
	 * Created lazily by getInstance; getTracker returns this same object.
	 */
	private static EasyTracker instance;
	
	GoogleAnalytics analytics;
	private Tracker tracker;
	private String store;
	/**
	 * Only ever set to true, so once set, dimension 2 is added to every later screen, timing and
	 * social hit.
	 */
	private boolean firstStart;
	
	public static EasyTracker getInstance() {
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}

	/**
	 * The tracker calls (sendView, sendTiming) are made on this class itself.
	 */
	public static EasyTracker getTracker() {
		return getInstance();
	}

	public void activityStart(Activity activity) {
		sendView(activity);
	}

	public void activityStop(Activity activity) {
		// A view is sent on start only; stopping sends nothing.
	}

	public void setContext(Context context) {
		// Only the first call takes effect; later contexts are ignored because analytics is no
		// longer null.
		if (analytics == null) {
			analytics = GoogleAnalytics.getInstance(context);
			tracker = analytics.newTracker(R.xml.analytics);
			// Read from resources once and sent as custom dimension 1.
			store = context.getString(R.string.store);
		}
	}

	public void setFirstStart() {
		firstStart = true;
	}
	
	public void sendSocial(String network, String action, String target) {
		// Nothing is sent before setContext has run, or while analytics.getAppOptOut() returns true.
		if (tracker != null && !analytics.getAppOptOut()) {
			HitBuilders.SocialBuilder builder = new HitBuilders.SocialBuilder();
			builder.setNetwork(network).setAction(action).setTarget(target);
			builder.setCustomDimension(1, store);
			if (firstStart) {
				builder.setCustomDimension(2, "firstStart");				
			}
		    tracker.send(builder.build());
		}
	}
	
	public void sendTiming(String category, long interval, String name, String label) {
		if (tracker != null && !analytics.getAppOptOut()) {
			HitBuilders.TimingBuilder builder = new HitBuilders.TimingBuilder();
			// The interval becomes the timing value and name becomes the timing variable.
			builder.setCategory(category).setValue(interval).setVariable(name).setLabel(label);
			builder.setCustomDimension(1, store);
			if (firstStart) {
				builder.setCustomDimension(2, "firstStart");				
			}
		    tracker.send(builder.build());
		}
	}
	
	public void sendView(Activity activity) {
		// The screen name is the activity's fully qualified class name.
		sendView(activity.getClass().getName());
	}

	public void sendView(String activityName) {
		if (tracker != null && !analytics.getAppOptOut()) {
			// The screen name is set on the tracker itself, not only on this hit.
			tracker.setScreenName(activityName);
			HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
			builder.setCustomDimension(1, store);
			if (firstStart) {
				builder.setCustomDimension(2, "firstStart");				
			}
		    tracker.send(builder.build());
		}
	}
	
	public void sendEvent(String category, String action, String label) {
		// Sends the event with a value of 0.
		sendEvent(category, action, label, 0);
	}
	
	public void sendEvent(String category, String action, String label, long value) {
		// Event hits, unlike the other kinds, carry neither custom dimension.
		if (tracker != null && !analytics.getAppOptOut()) {
		    tracker.send(new HitBuilders.EventBuilder()
		    .setCategory(category)
		    .setAction(action)
		    .setLabel(label)
		    .setValue(value)
		    .build());
		}
	}
	
}
