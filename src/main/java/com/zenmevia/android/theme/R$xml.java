/*
 * Holds one XML resource ID, which Resources.getXml parses at run time.
 */
package com.zenmevia.android.theme;

public final class R$xml {
    public static final int themes = 2131951642;

    private R$xml() {
    }
}
