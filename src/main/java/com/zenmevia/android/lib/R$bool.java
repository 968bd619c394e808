/*
 * Maps flag names to int IDs of boolean resources that are read at run time with
 * Resources.getBoolean; the int is only an ID, so comparing it with 0 says nothing about whether
 * the flag is on.
 */
package com.zenmevia.android.lib;

public final class R$bool {
    public static final int allow_skip_validation = 2131034114;
    public static final int blacklist_enabled = 2131034115;
    public static final int call_log_enabled = 2131034116;
    public static final int changelog_enabled = 2131034117;
    /**
     * IDs skip 2131034118 here and skip again further down, so code must not step from one flag to
     * the next by arithmetic on these values.
     */
    public static final int disable_connectors = 2131034119;
    public static final int disable_led_notification_preference = 2131034120;
    public static final int group_display_address = 2131034121;
    public static final int groups_enabled = 2131034122;
    public static final int logcat = 2131034123;
    public static final int routing_disable_manual_selection = 2131034125;
    public static final int send_crash_reports = 2131034126;
    public static final int sim_only = 2131034128;
    public static final int subscription_enabled = 2131034129;
    public static final int subscription_fake_buy = 2131034130;
    public static final int subscription_in_product_tour = 2131034131;
    public static final int sync_only = 2131034132;
    public static final int use_server_timestamp_default = 2131034133;

    private R$bool() {}
}
