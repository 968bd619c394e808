/*
 * Callback with one method that asks the implementer to start an animation.
 */
package com.zenmevia.android.lib.util.typing;

public interface TypingListener {
	void startAnimation();
}
