/*
 * Holds the ID of one theme attribute, the same value listed in R$styleable.BottomSheet.
 */
package com.zenmevia.android.theme;

public final class R$attr {
    public static final int bottomSheetStyle = 2130968692;

    private R$attr() {
    }
}
