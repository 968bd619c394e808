/*
 * Holds one int id per menu resource, in a final class with a private constructor, so only the
 * static constants are ever read.
 */
package com.zenmevia.android.lib;

public final class R$menu {
    public static final int add_attachment_options = 2131558400;
    /**
     * Values run upward from 2131558400 and skip 2131558409; names such as blacklist_activity and
     * maps_activity recur in R$layout with other values, so always qualify them by class.
     */
    public static final int blacklist_activity = 2131558401;
    public static final int blacklist_activity_context = 2131558402;
    public static final int bottom_sheet_menu = 2131558403;
    public static final int compose_message_activity = 2131558404;
    public static final int conversation_list_activity = 2131558405;
    public static final int conversation_list_activity_context = 2131558406;
    public static final int crop_image_activity = 2131558407;
    public static final int custom_gallery_activity = 2131558408;
    public static final int friends_list_activity = 2131558410;
    public static final int friends_list_activity_no_groups = 2131558411;
    public static final int maps_activity = 2131558412;
    public static final int message_list_activity = 2131558413;
    public static final int message_list_activity_context = 2131558414;
    public static final int schedule_activity = 2131558415;

    private R$menu() {
    }
}
