package com.zenmevia.android.sms;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
