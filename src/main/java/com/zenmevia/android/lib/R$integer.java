/*
 * Holds identifiers for integer resources such as sync limits, keepalive times and length caps;
 * code passes one to Android's Resources.getInteger to read the configured value, so these numbers
 * are lookup keys, not the limits themselves.
 */
package com.zenmevia.android.lib;

public final class R$integer
{
    /**
     * The private constructor blocks instantiation, so the class serves only as a namespace for
     * its static constants.
     */
    private R$integer()
    {
    }

    /**
     * Each value must match the identifier in the build's resource table; changing one by hand
     * makes lookups return another resource or throw Resources.NotFoundException.
     */
    public static final int attachment_key_length = 0x7f0a0006;
    public static final int auto_sync_interval = 0x7f0a0007;
    public static final int default_actionscontentview_fade_max_value = 0x7f0a000c;
    public static final int default_actionscontentview_fling_duration = 0x7f0a000d;
    public static final int google_account_fetcher_wait_days = 0x7f0a0010;
    public static final int group_max_recipients_count = 0x7f0a0013;
    public static final int group_min_name_length = 0x7f0a0014;
    public static final int max_attachment_size = 0x7f0a0016;
    public static final int msisdn_max_length = 0x7f0a0019;
    public static final int password_max_length = 0x7f0a0020;
    public static final int play_store_dialog_wait_days = 0x7f0a0021;
    public static final int routing_update_interval = 0x7f0a0023;
    public static final int sms_max_length_ucs2 = 0x7f0a0028;
    /**
     * The three keepalive variants are separate resources, so each can be configured on its own.
     */
    public static final int sse_connection_keepalive_time = 0x7f0a002a;
    public static final int sse_connection_keepalive_time_alarm = 0x7f0a002b;
    public static final int sse_connection_keepalive_time_c2dm = 0x7f0a002c;
    public static final int sse_connection_ping_wait_time = 0x7f0a002d;
    public static final int sse_max_sse_server_num = 0x7f0a002e;
    public static final int sync_call_sync_limit = 0x7f0a0030;
    public static final int sync_contact_sync_limit = 0x7f0a0031;
    public static final int sync_message_duplicate_check_range = 0x7f0a0032;
    public static final int sync_message_history_limit = 0x7f0a0033;
    public static final int sync_message_initial_per_conversation_limit = 0x7f0a0034;
    public static final int sync_message_sync_limit = 0x7f0a0035;
}
