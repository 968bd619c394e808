/*
 * Implemented by screens that restyle their own views from a loaded theme.
 */
package com.zenmevia.android.sms.theme;

public interface Themeable
{
	void applyTheme(MysmsTheme theme);
}
