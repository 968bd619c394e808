/*
 * Holds int resource IDs for animations, which callers hand to Android APIs such as
 * AnimationUtils.loadAnimation instead of using the numbers directly.
 */
package com.zenmevia.android.lib;

public final class R$anim {
    public static final int indicator_fade_out = 2130771997;
    public static final int shake = 2130772001;
    public static final int slide_in_bottom = 2130772002;
    public static final int slide_in_left = 2130772003;
    public static final int slide_in_messageview = 2130772004;
    public static final int slide_in_right = 2130772005;
    public static final int slide_out_left = 2130772007;
    public static final int slide_out_right = 2130772008;
    public static final int typing_dot_animation = 2130772009;

    /**
     * The private constructor stops other classes from creating instances, so the fields are only
     * read statically.
     */
    private R$anim() {}
}
