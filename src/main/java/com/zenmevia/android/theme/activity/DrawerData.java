/*
 * Plain holder with a getter and a setter for each of its four fields. Nothing is validated, so
 * unset fields stay null or false, and the avatar Drawable is the same object the caller set.
 */
package com.zenmevia.android.theme.activity;

import android.graphics.drawable.Drawable;

/**
 * What the navigation drawer shows about the user: name, number, avatar and whether the user has
 * a premium subscription.
 */
public class DrawerData {
	private String username;
	private String phoneNumber;
	private Drawable avatar;
	private boolean premiumUser;

	public Drawable getAvatar() {
		return avatar;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getUsername() {
		return username;
	}

	public boolean isPremiumUser() {
		return premiumUser;
	}

	public void setAvatar(Drawable avatar) {
		this.avatar = avatar;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public void setPremiumUser(boolean premiumUser) {
		this.premiumUser = premiumUser;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
