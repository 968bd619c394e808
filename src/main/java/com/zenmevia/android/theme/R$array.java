/*
 * Holds the IDs of two array resources, whose contents are loaded at run time through Resources.
 */
package com.zenmevia.android.theme;

public final class R$array {
    public static final int preference_font_size_entries = 2130903047;
    public static final int preference_font_size_values = 2130903048;

    private R$array() {
    }
}
