/*
 * Holds IDs of integer resources that Resources.getInteger reads. Each value differs from the
 * R$color field with the same stem, for example 2131361794 here against 2131099677 for
 * actionbar_background_color, so the two cannot be swapped.
 */
package com.zenmevia.android.theme;

public final class R$integer {
    public static final int actionbar_background_color_id = 2131361794;
    public static final int actionbar_title_color_id = 2131361795;
    public static final int alert_dialog_title_color_id = 2131361796;
    public static final int category_text_color_id = 2131361802;
    public static final int message_list_bubble_incoming_text_color_id = 2131361815;
    public static final int message_list_bubble_outgoing_text_color_id = 2131361816;
    public static final int primary_text_color_id = 2131361826;
    public static final int secondary_color_id = 2131361828;
    public static final int secondary_text_color_id = 2131361829;
    public static final int tertiary_text_color_id = 2131361847;
    public static final int window_background_color_id = 2131361848;

    private R$integer() {
    }
}
