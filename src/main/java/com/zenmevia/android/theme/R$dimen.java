/*
 * Holds dimension resource IDs; Resources.getDimension or getDimensionPixelSize converts each one
 * to pixels for the density the app runs at.
 */
package com.zenmevia.android.theme;

public final class R$dimen {
    public static final int defaultColoredAvatarSize = 2131165311;
    public static final int defaultColoredAvatarTextSize = 2131165312;
    public static final int send_button_info_text = 2131165528;
    public static final int send_button_info_text_spacing = 2131165529;
    public static final int toolbarTitleMargin = 2131165537;

    private R$dimen() {
    }
}
