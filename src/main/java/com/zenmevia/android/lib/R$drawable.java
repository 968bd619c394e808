/*
 * Maps drawable names to int resource IDs that callers resolve through Android APIs such as
 * ContextCompat.getDrawable or ImageView.setImageResource. Every field is a constant expression,
 * so javac copies its value into each class that reads it, and a changed value needs those readers
 * recompiled too.
 */
package com.zenmevia.android.lib;

public final class R$drawable {
    /**
     * Values increase strictly down the list, so no two fields here share an ID and all of them
     * can be distinct case labels in one switch.
     */
    public static final int ab_content_discard = 2131230730;
    public static final int ab_content_remove = 2131230731;
    public static final int ab_new_content = 2131230738;
    public static final int abc_ic_ab_back_material_notint = 2131230762;
    /**
     * The attachment entries give one base icon, a dark variant and type icons for audio, file,
     * vcard and video; choosing by type needs a fallback for any other type.
     */
    public static final int attachment = 2131230826;
    public static final int attachment_audio = 2131230827;
    public static final int attachment_dark = 2131230828;
    public static final int attachment_file = 2131230829;
    public static final int attachment_vcard = 2131230831;
    public static final int attachment_video = 2131230832;
    public static final int blue_dot = 2131230839;
    public static final int bottom_sheet_add = 2131230840;
    public static final int bottom_sheet_avatarbg = 2131230841;
    public static final int bottom_sheet_contact = 2131230844;
    public static final int bottom_sheet_groupavatar = 2131230845;
    public static final int bottom_sheet_invite = 2131230848;
    public static final int bottom_sheet_message = 2131230849;
    /**
     * Bubbles come in filled and outline forms for each direction, and each form has its own
     * incoming and outgoing ID.
     */
    public static final int bubble_incoming = 2131230860;
    public static final int bubble_outgoing = 2131230861;
    public static final int bubble_outline_incoming = 2131230862;
    public static final int bubble_outline_outgoing = 2131230863;
    public static final int class_zero_background = 2131230874;
    public static final int conversation_indicator_background = 2131230895;
    public static final int dialog_full_holo_dark = 2131230914;
    public static final int dialog_full_holo_light = 2131230915;
    /**
     * The drawer entries are nearly consecutive but skip 2131230925 and 2131230930, so none can be
     * derived by adding an offset to drawer_account.
     */
    public static final int drawer_account = 2131230919;
    public static final int drawer_appearance = 2131230920;
    public static final int drawer_cloud = 2131230921;
    public static final int drawer_feedback = 2131230922;
    public static final int drawer_help = 2131230923;
    public static final int drawer_invite = 2131230924;
    public static final int drawer_mysms = 2131230926;
    public static final int drawer_notification = 2131230927;
    public static final int drawer_premium = 2131230928;
    public static final int drawer_send = 2131230929;
    public static final int drawer_translate = 2131230931;
    public static final int echo_contact_icon = 2131230937;
    public static final int error_popup = 2131230943;
    public static final int export = 2131230945;
    public static final int facebook_icon = 2131230946;
    public static final int google_plus_default_avatar = 2131230953;
    public static final int ic_attach_location = 2131230959;
    public static final int ic_attach_misc_file = 2131230960;
    public static final int ic_attach_smiley = 2131230961;
    public static final int ic_contact_picture = 2131230966;
    public static final int ic_dialog_info = 2131230968;
    public static final int ic_launcher_camera = 2131230973;
    public static final int ic_launcher_gallery = 2131230974;
    public static final int ic_location_place = 2131230980;
    public static final int ic_location_place_spacer = 2131230981;
    public static final int ic_misc_file = 2131230984;
    public static final int ic_new_friend = 2131230989;
    public static final int ic_notify_a2a = 2131230990;
    public static final int ic_stat_delete = 2131230994;
    public static final int ic_stat_read = 2131230995;
    public static final int ic_stat_social_chat = 2131230996;
    /**
     * indicator and indicator_active happen to be adjacent (2131230998 and 2131230999), but
     * nothing in this class enforces that, so reference each by name.
     */
    public static final int indicator = 2131230998;
    public static final int indicator_active = 2131230999;
    public static final int keyboard_close = 2131231000;
    public static final int keyboard_icon = 2131231001;
    public static final int like_popup = 2131231006;
    public static final int list_selected_holo_light = 2131231011;
    public static final int logo = 2131231021;
    public static final int message_icon = 2131231023;
    public static final int smiley_button = 2131231066;
    public static final int spinner_background = 2131231069;
    /**
     * The three stat_notify entries are plain, error and info variants, chosen by name rather than
     * by adding to stat_notify.
     */
    public static final int stat_notify = 2131231074;
    public static final int stat_notify_error = 2131231075;
    public static final int stat_notify_info = 2131231076;
    /**
     * This family leaves out 2131231083, 2131231090 and 2131231092, so a table keyed by feature
     * has to list each field explicitly.
     */
    public static final int subscription_feature_noad_white = 2131231082;
    public static final int subscription_feature_required_backup = 2131231084;
    public static final int subscription_feature_required_history = 2131231085;
    public static final int subscription_feature_required_integration = 2131231086;
    public static final int subscription_feature_required_mirror = 2131231087;
    public static final int subscription_feature_required_promo_backup = 2131231088;
    public static final int subscription_feature_required_promo_remotecall = 2131231089;
    public static final int subscription_feature_required_schedule = 2131231091;
    public static final int subscription_runout = 2131231093;
    public static final int support = 2131231094;
    public static final int twitter_icon = 2131231118;
    public static final int unread_count_background = 2131231124;
    /**
     * The left and right widget arrows are not neighbours (2131231125 and 2131231127), even though
     * their names differ only in direction.
     */
    public static final int widget_arr_left_dark = 2131231125;
    public static final int widget_arr_right_dark = 2131231127;
    public static final int widget_logo_dark = 2131231133;
    public static final int widget_new_message_dark = 2131231135;
    public static final int widget_read_dark = 2131231137;

    private R$drawable() {}
}
