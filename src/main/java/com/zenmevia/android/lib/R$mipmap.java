/*
 * Holds a single int constant, the id of the mipmap resource ic_launcher.
 */
package com.zenmevia.android.lib;

public final class R$mipmap {
    public static final int ic_launcher = 2131623936;

    private R$mipmap() {
    }
}
