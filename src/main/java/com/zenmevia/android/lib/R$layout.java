/*
 * Holds one int constant per layout resource, keyed by the layout's name, so callers can refer to
 * a layout through a fixed identifier. The class is final, has only a private constructor and
 * keeps no state beyond these static constants, so it is never instantiated and no call order
 * matters. Every field is a static final int with a constant initializer, so Java copies each
 * value into the code that reads it at compile time, and changing a value here means recompiling
 * every class that uses it.
 */
package com.zenmevia.android.lib;

/**
 * Final, and with only a private constructor below, so the type acts purely as a namespace for
 * these constants.
 */
public final class R$layout {
    /**
     * Values are distinct and rise as the names go down the list in alphabetical order, but they
     * are not contiguous: 2131492894 for activation_activity is followed by 2131492896 for
     * alert_dialog_custom, so an id must never be computed by adding an offset to another.
     */
    public static final int about_dialog = 2131492892;
    public static final int account_activity = 2131492893;
    public static final int activation_activity = 2131492894;
    public static final int alert_dialog_custom = 2131492896;
    public static final int arrange_sms_connectors_activity = 2131492897;
    public static final int arrange_sms_connectors_info_view = 2131492898;
    public static final int arrange_sms_connectors_item = 2131492899;
    public static final int attachment_detail_dialog = 2131492900;
    public static final int auto_delete_warning_dialog = 2131492902;
    /**
     * blacklist_activity and several other names in this class also exist in R$menu with different
     * values, so the class qualifier, not the field name, decides which resource an id refers to.
     */
    public static final int blacklist_activity = 2131492904;
    public static final int blacklist_contacts_dialog = 2131492905;
    public static final int blacklist_insert_dialog = 2131492906;
    public static final int blacklist_item_view = 2131492907;
    public static final int bottom_sheet_layout = 2131492909;
    public static final int bottom_sheet_list_entry = 2131492910;
    /**
     * As compile-time constants these fields can serve as switch case labels, and since no two
     * values here are equal, any number of them can appear in one switch without a duplicate-label
     * error.
     */
    public static final int browser_activity = 2131492913;
    public static final int buy_credit_dialog = 2131492914;
    public static final int changelog_dialog = 2131492915;
    public static final int chooser_list_item_info_view = 2131492916;
    public static final int chooser_list_item_view = 2131492917;
    public static final int cloud_reset_warning_dialog = 2131492918;
    public static final int compose_message_activity = 2131492920;
    public static final int contact_list_item_view = 2131492924;
    public static final int conversation_list_activity = 2131492926;
    public static final int conversation_list_activity_content = 2131492927;
    public static final int conversation_list_item_view = 2131492928;
    public static final int conversation_widget = 2131492929;
    public static final int conversation_widget_item = 2131492930;
    public static final int country_chooser = 2131492931;
    public static final int country_chooser_item = 2131492932;
    public static final int country_picker_dialog = 2131492933;
    public static final int credit_dialog = 2131492934;
    public static final int crm_message_dialog = 2131492935;
    public static final int crop_image_activity = 2131492936;
    public static final int custom_gallery_activity = 2131492938;
    public static final int custom_gallery_item = 2131492939;
    public static final int default_sms_app_activity = 2131492944;
    public static final int default_sms_app_info_activity = 2131492945;
    public static final int drawer_listitem = 2131492962;
    public static final int emoji_keyboard_view = 2131492965;
    public static final int emoji_view = 2131492966;
    public static final int feedback_dialog = 2131492967;
    public static final int friends_list_activity = 2131492968;
    public static final int friends_list_item_view = 2131492969;
    public static final int friends_list_no_friends_view = 2131492970;
    public static final int gallery_activity = 2131492971;
    public static final int google_account_activity = 2131492972;
    public static final int group_create_activity = 2131492973;
    public static final int group_display_members_activity = 2131492974;
    public static final int group_invite_friends_activity = 2131492975;
    public static final int invite_friend_dialog = 2131492976;
    public static final int list_category_view = 2131492978;
    public static final int login_activity = 2131492981;
    public static final int manage_sms_connector_item = 2131492983;
    public static final int manage_sms_connectors = 2131492984;
    public static final int manage_sms_connectors_more_view = 2131492985;
    public static final int manual_sync_dialog = 2131492986;
    public static final int maps_activity = 2131492987;
    public static final int mass_deletion_detected_dialog = 2131492988;
    public static final int message_bubble_view = 2131492989;
    public static final int message_group_bubble_view = 2131492991;
    public static final int message_group_view = 2131492992;
    public static final int message_list_bubble_date = 2131492993;
    public static final int message_list_date = 2131492995;
    public static final int message_list_fragment = 2131492996;
    public static final int message_list_group_date = 2131492997;
    public static final int message_list_item_attachment_view = 2131492998;
    public static final int message_list_item_separator = 2131493000;
    public static final int message_view = 2131493001;
    public static final int message_widget = 2131493002;
    public static final int message_widget_contact_item_view = 2131493003;
    public static final int msisdn_change_activity = 2131493004;
    public static final int msisdn_verify_call_activity = 2131493005;
    public static final int msisdn_verify_sms_activity = 2131493006;
    public static final int msisdn_verify_sms_mo_activity = 2131493007;
    public static final int msisdn_verify_sms_mt_manual_activity = 2131493008;
    /**
     * The step from 2131493008 to 2131493038 is the widest gap in this class, so a range check
     * between the first and last value would also accept numbers that match no field.
     */
    public static final int number_picker_dialog = 2131493038;
    public static final int password_change_activity = 2131493039;
    public static final int permission_activity = 2131493040;
    public static final int play_store_review_dialog = 2131493041;
    public static final int product_tour_activity = 2131493051;
    public static final int progress_bar = 2131493052;
    public static final int rates_dialog = 2131493053;
    public static final int recipients_editor_item_view = 2131493054;
    public static final int registration_activity = 2131493055;
    public static final int registration_not_possible_activity = 2131493056;
    public static final int registration_successful_activity = 2131493057;
    public static final int routing_dialog_a2a_activate_view = 2131493058;
    public static final int routing_dialog_a2a_invite_view = 2131493059;
    public static final int routing_dialog_item_view = 2131493060;
    public static final int schedule_activity = 2131493061;
    public static final int shop_dialog = 2131493068;
    public static final int sms_connectors_credit_item = 2131493069;
    public static final int sms_usage_activity = 2131493070;
    public static final int solve_captcha_activity = 2131493071;
    public static final int subscription_activity = 2131493072;
    /**
     * subscription_feature_2_view to subscription_feature_9_view take the consecutive values
     * 2131493073 to 2131493080 in step with their numbers, but nothing in the class requires that,
     * so code choosing one by its number should map numbers to fields explicitly rather than by
     * arithmetic.
     */
    public static final int subscription_feature_2_view = 2131493073;
    public static final int subscription_feature_3_view = 2131493074;
    public static final int subscription_feature_4_view = 2131493075;
    public static final int subscription_feature_5_view = 2131493076;
    public static final int subscription_feature_6_view = 2131493077;
    public static final int subscription_feature_7_view = 2131493078;
    public static final int subscription_feature_8_view = 2131493079;
    public static final int subscription_feature_9_view = 2131493080;
    public static final int subscription_fragment = 2131493081;
    public static final int subscription_upgrade_fragment = 2131493082;
    /**
     * Values keep rising to the end, from token_activity at 2131493088 to
     * widget_preference_activity at 2131493096, so the last field holds the largest value in the
     * class.
     */
    public static final int token_activity = 2131493088;
    public static final int wallpaper_dialog = 2131493093;
    public static final int welcome_activity = 2131493095;
    public static final int widget_preference_activity = 2131493096;

    /**
     * Private so no instance can be created; all members are static and are read through the class
     * name.
     */
    private R$layout() {
    }
}
