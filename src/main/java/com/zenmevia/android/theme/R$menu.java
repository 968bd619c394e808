/*
 * Holds one menu resource ID, which MenuInflater.inflate expands into a Menu.
 */
package com.zenmevia.android.theme;

public final class R$menu {
    public static final int customize_theme_activity = 2131558409;

    private R$menu() {
    }
}
