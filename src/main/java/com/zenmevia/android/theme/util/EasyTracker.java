package com.zenmevia.android.theme.util;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.c_2;
import com.google.android.gms.analytics.d;
import com.google.android.gms.analytics.g;
import com.zenmevia.android.theme.R;

public class EasyTracker {

	private static EasyTracker instance;
	
	c_2 analytics;
	private g tracker;
	private String store;
	private boolean firstStart;
	
	public static EasyTracker getInstance() {
		// Lazy singleton with no locking, so it assumes calls come from one thread.
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}

	public void setContext(Context context) {
		// Only the first context is used; later calls change nothing.
		if (analytics == null) {
			analytics = c_2.a(context);
			tracker = analytics.a(R.xml.analytics);
			store = context.getString(R.string.store);
		}
	}

	public void setFirstStart() {
		firstStart = true;
	}
	
	public void sendSocial(String network, String action, String target) {
		// Nothing is sent before setContext has run, or while analytics.f() returns true.
		if (tracker != null && !analytics.f()) {
			d.e builder = new d.e();
			builder.a(network).b(action).c(target);
			// Index 1 always carries the store string; index 2 is set only after setFirstStart.
			builder.a(1, store);
			if (firstStart) {
				builder.a(2, "firstStart");				
			}
		    tracker.a(builder.a());
		}
	}
	
	public void sendTiming(String category, long interval, String name, String label) {
		if (tracker != null && !analytics.f()) {
			d.f builder = new d.f();
			builder.b(category).a(interval).a(name).c(label);
			builder.a(1, store);
			if (firstStart) {
				builder.a(2, "firstStart");				
			}
		    tracker.a(builder.a());
		}
	}
	
	public void sendView(Activity activity) {
		sendView(activity.getClass().getName());
	}

	public void sendView(String activityName) {
		if (tracker != null && !analytics.f()) {
			tracker.a(activityName);
			d.a_2 builder = new d.a_2();
			builder.a(1, store);
			if (firstStart) {
				builder.a(2, "firstStart");				
			}
		    tracker.a(builder.a());
		}
	}
	
	public void sendEvent(String category, String action, String label) {
		sendEvent(category, action, label, 0);
	}
	
	public void sendEvent(String category, String action, String label, long value) {
		// Events carry none of the store or firstStart values the other hits add.
		if (tracker != null && !analytics.f()) {
		    tracker.a(new d.b_2()
		    .a(category)
		    .b(action)
		    .c(label)
		    .a(value)
		    .a());
		}
	}
	
}
