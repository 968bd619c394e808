/*
 * Plain holder for one blacklist entry, built either empty and filled through setters or all at
 * once.
 */
package com.zenmevia.android.lib.contact;

/**
 * One blacklist entry: a number or a pattern with * and ? wildcards, and its type (0 blocked,
 * 1 not synced).
 */
public class BlacklistItem {

    /**
     * Kept exactly as given; nothing here normalizes or validates it.
     */
    private String msisdnSearch;

    private int type;

    public BlacklistItem() {
    }

    public BlacklistItem(String msisdnSearch, int type) {
        this.msisdnSearch = msisdnSearch;
        this.type = type;
    }

    public String getMsisdnSearch() {
        return msisdnSearch;
    }

    public void setMsisdnSearch(String msisdnSearch) {
        this.msisdnSearch = msisdnSearch;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
