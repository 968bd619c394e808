/*
 * Holds int ids for three raw resources, named changelog, countries and products.
 */
package com.zenmevia.android.lib;

public final class R$raw {
    public static final int changelog = 2131689472;
    public static final int countries = 2131689473;
    public static final int products = 2131689474;

    private R$raw() {
    }
}
