/*
 * Holds the integer resource ID of one animation, which AnimationUtils.loadAnimation turns into an
 * Animation.
 */
package com.zenmevia.android.theme;

public final class R$anim {
    public static final int slide_in_bottom = 2130772002;

    private R$anim() {
    }
}
