/*
 * Holds layout resource IDs that Activity.setContentView or LayoutInflater.inflate turns into view
 * hierarchies.
 */
package com.zenmevia.android.theme;

public final class R$layout {
    public static final int bottom_sheet_layout = 2131492909;
    public static final int bottom_sheet_list_entry = 2131492910;
    public static final int color_picker_dialog = 2131492919;
    /**
     * Shares its name with R$menu.customize_theme_activity, but the values differ (2131492940
     * here, 2131558409 there), so the two are not interchangeable.
     */
    public static final int customize_theme_activity = 2131492940;
    public static final int customize_theme_item_check_view = 2131492941;
    public static final int customize_theme_item_view = 2131492942;
    public static final int drawer_spacer = 2131492963;
    public static final int drawer_user_header = 2131492964;
    public static final int list_group_item = 2131492980;
    public static final int message_detail = 2131492990;
    public static final int preferences_activity = 2131493044;
    public static final int select_theme_activity = 2131493065;
    public static final int theme_list_item_view = 2131493087;

    private R$layout() {
    }
}
