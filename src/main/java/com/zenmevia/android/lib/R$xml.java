/*
 * Holds int ids for XML resources, two named as widget preferences and the rest as preference
 * screens, in a final class that is never instantiated.
 */
package com.zenmevia.android.lib;

public final class R$xml {
    /**
     * Values ascend but skip numbers, from 2131951619 to 2131951622 and from 2131951623 to
     * 2131951625, so no id can be derived from its neighbor.
     */
    public static final int conversation_widget_preferences = 2131951619;
    public static final int message_widget_preferences = 2131951622;
    public static final int mysms_connector_preferences = 2131951623;
    public static final int preferences_about = 2131951625;
    public static final int preferences_appearance = 2131951626;
    public static final int preferences_attachment_download = 2131951627;
    public static final int preferences_cloud_synchronization = 2131951628;
    public static final int preferences_expert = 2131951629;
    public static final int preferences_led = 2131951630;
    public static final int preferences_message_advanced_mms = 2131951631;
    public static final int preferences_message_advanced_sms = 2131951632;
    public static final int preferences_mms_apn = 2131951633;
    public static final int preferences_notifications = 2131951634;
    public static final int preferences_ringtone = 2131951635;
    public static final int preferences_send_receive = 2131951636;
    public static final int preferences_toast = 2131951637;
    public static final int preferences_vibrate = 2131951638;

    private R$xml() {
    }
}
