/*
 * Manages per-contact notification settings (ringtone, vibration and LED color), keyed by the
 * normalized msisdn. The getters read three SharedPreferences files and fall back to account-wide
 * defaults when a contact has no entry, using the group values when the address is a group chat.
 * The setters and reset methods update the contact's notification channel when the platform
 * supports channels, and otherwise write to or remove from the same files. showRingtoneChooser
 * ties these together: it shows a three-row menu, and each row opens the system ringtone picker, a
 * LED color list or a vibrate list that call the setters. The three adapters supply those rows and
 * mark the current choice with a radio button.
 */
package com.zenmevia.android.lib.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.messaging.MessageNotification;
import com.zenmevia.android.theme.dialog.ColorPickerDialog;

public class RingtonePreferences {

    public interface RingtonePickerListener {
        void onPickRingtone(String ringtone);
    }

    /**
     * Returns 0 when the contact has no stored color. Callers read 0 as "no own color": LedAdapter
     * then checks its default row, and the custom-color branch falls back to the account-wide LED
     * color.
     */
    public static int getLedColor(String msisdn) {
        msisdn = I18n.normalizeMsisdn(msisdn);

        SharedPreferences preferences = getPreferences(2);

        if (!preferences.contains(msisdn)) {
            return 0;
        }
        else {
            return preferences.getInt(msisdn, 0);
        }
    }

    /**
     * Maps 0 to the ringtone file, 1 to the vibrate file and 2 to the LED color file; any other
     * number also gives the ringtone file. Mode 0 is Context.MODE_PRIVATE.
     */
    private static SharedPreferences getPreferences(int which) {
        switch (which) {
            case 0:
                return App.getContext().getSharedPreferences("contactRingtones", 0);
            case 1:
                return App.getContext().getSharedPreferences("contactVibrate", 0);
            case 2:
                return App.getContext().getSharedPreferences("contactLedColor", 0);
            default:
                return App.getContext().getSharedPreferences("contactRingtones", 0);
        }
    }

    /**
     * An absent key means no per-contact choice and yields the account default. A stored empty
     * string, which setRingtone writes for null, comes back as null. Example: after setRingtone(x,
     * null) on a system without channels, getRingtone(x) returns null rather than the default
     * sound.
     */
    public static String getRingtone(String msisdn) {
        msisdn = I18n.normalizeMsisdn(msisdn);

        SharedPreferences preferences = getPreferences(0);

        if (!preferences.contains(msisdn)) {
            if (App.getContactManager().isAddressGroupChat(msisdn)) {
                return App.getAccountPreferences().getNotificationSoundGroups();
            }
            else {
                return App.getAccountPreferences().getNotificationSound();
            }
        }
        else {
            String ringtone = preferences.getString(msisdn, null);
            if (ringtone == null || ringtone.length() != 0) {
                return ringtone;
            }
            else {
                return null;
            }
        }
    }

    /**
     * Like getRingtone, a contact without a stored value gets the account-wide vibrate setting,
     * using the group value for group-chat addresses.
     */
    public static boolean isVibrate(String msisdn) {
        msisdn = I18n.normalizeMsisdn(msisdn);

        SharedPreferences preferences = getPreferences(1);

        if (!preferences.contains(msisdn)) {
            if (App.getContactManager().isAddressGroupChat(msisdn)) {
                return App.getAccountPreferences().isNotificationVibrateGroups();
            }
            else {
                return App.getAccountPreferences().isNotificationVibrate();
            }
        }
        else {
            return preferences.getBoolean(msisdn, false);
        }
    }

    /**
     * Removing the key makes getLedColor return 0 again, which callers treat as the account
     * default.
     */
    public static void resetLedColor(String msisdn) {
        msisdn = I18n.normalizeMsisdn(msisdn);

        if (SystemUtil.supportsNotificationChannels()) {
            MessageNotification.updateNotificationChannel(msisdn, null, false, null, true, null, false);
        }
        else {
            SharedPreferences prefs = getPreferences(2);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.remove(msisdn);
            // commit writes synchronously on the calling thread before returning.
            prefsEditor.commit();
        }
    }

    /**
     * Removing the key makes getRingtone fall back to the account default sound instead of
     * returning a stored choice.
     */
    public static void resetRingtone(String msisdn) {
        msisdn = I18n.normalizeMsisdn(msisdn);

        if (SystemUtil.supportsNotificationChannels()) {
            MessageNotification.updateNotificationChannel(msisdn, null, true, null, false, null, false);
        }
        else {
            SharedPreferences prefs = getPreferences(0);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.remove(msisdn);
            prefsEditor.commit();
        }
    }

    /**
     * Removing the key makes isVibrate fall back to the account-wide vibrate setting.
     */
    public static void resetVibrate(String msisdn) {
        msisdn = I18n.normalizeMsisdn(msisdn);

        if (SystemUtil.supportsNotificationChannels()) {
            MessageNotification.updateNotificationChannel(msisdn, null, false, null, false, null, true);
        }
        else {
            SharedPreferences prefs = getPreferences(1);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.remove(msisdn);
            prefsEditor.commit();
        }
    }

    /**
     * A ledColor of 0 would be read back as "no own color" by getLedColor.
     */
    public static void setLedColor(String msisdn, int ledColor) {
        msisdn = I18n.normalizeMsisdn(msisdn);

        if (SystemUtil.supportsNotificationChannels()) {
            MessageNotification.updateNotificationChannel(msisdn, null, false, ledColor, false, null, false);
        }
        else {
            SharedPreferences prefs = getPreferences(2);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putInt(msisdn, ledColor);
            prefsEditor.commit();
        }
    }

    /**
     * On both paths, null is stored as an explicit empty value (an empty string or Uri.EMPTY).
     * This keeps "no sound" distinct from an absent key, which getRingtone would turn into the
     * account default.
     */
    public static void setRingtone(String msisdn, String ringtone) {
        msisdn = I18n.normalizeMsisdn(msisdn);

        if (SystemUtil.supportsNotificationChannels()) {
            MessageNotification.updateNotificationChannel(msisdn, ringtone != null ? Uri.parse(ringtone) : Uri.EMPTY, false, null, false, null, false);
        }
        else {
            SharedPreferences prefs = getPreferences(0);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString(msisdn, ringtone != null ? ringtone : "");
            prefsEditor.commit();
        }
    }

    /**
     * Stores an explicit value, so the account default no longer applies to this contact until
     * resetVibrate is called.
     */
    public static void setVibrate(String msisdn, boolean vibrate) {
        msisdn = I18n.normalizeMsisdn(msisdn);

        if (SystemUtil.supportsNotificationChannels()) {
            MessageNotification.updateNotificationChannel(msisdn, null, false, null, false, vibrate, false);
        }
        else {
            SharedPreferences prefs = getPreferences(1);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putBoolean(msisdn, vibrate);
            prefsEditor.commit();
        }
    }

    /**
     * The positions of the top menu match RingtoneAdapter.elements: 0 opens the ringtone picker, 1
     * the LED color list and 2 the vibrate list. The msisdn and preferences are copied into final
     * locals so that the nested listeners can use them.
     */
    public static void showRingtoneChooser(Activity activity, String msisdn, AccountPreferences accountPreferences) {
        final String ringtonePickerSelectedMsisdn = msisdn;
        final AccountPreferences preferences = accountPreferences;

        DialogInterface.OnClickListener chooserListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // The contact's current ringtone is passed so that the picker can
                        // preselect it; when it is null, a null existing URI is passed instead.
                        String ringtone = getRingtone(ringtonePickerSelectedMsisdn);
                        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, android.provider.Settings.System.DEFAULT_NOTIFICATION_URI);
                        if (ringtone != null) {
                            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(ringtone));
                        }
                        else {
                            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
                        }
                        try {
                            // The picked ringtone comes back to the activity under request code
                            // 11, not to this listener.
                            activity.startActivityForResult(intent, 11);
                        }
                        catch (ActivityNotFoundException e) {
                        }
                        break;
                    case 1:
                        LedAdapter adapter = new LedAdapter(activity, ringtonePickerSelectedMsisdn);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The first row yields the marker string "reset_color", the last
                                // yields "custom_color", and every row in between yields an
                                // Integer color.
                                Object value = adapter.getItem(which);
                                if (value instanceof String) {
                                    if (value.equals("reset_color")) {
                                        resetLedColor(ringtonePickerSelectedMsisdn);
                                    }
                                    else if (value.equals("custom_color")) {
                                        int initialColor;
                                        // The starting color is the contact's own LED color if it
                                        // is non-zero, and otherwise the account-wide color for
                                        // groups or for messages.
                                        if (getLedColor(ringtonePickerSelectedMsisdn) != 0) {
                                            initialColor = getLedColor(ringtonePickerSelectedMsisdn);
                                        }
                                        else if (App.getContactManager().isAddressGroupChat(ringtonePickerSelectedMsisdn)) {
                                            initialColor = preferences.getNotificationLedGroupsColor();
                                        }
                                        else {
                                            initialColor = preferences.getNotificationLedMessagesColor();
                                        }

                                        new ColorPickerDialog().show(activity, new ColorPicker.OnColorChangedListener() {
                                            @Override
                                            public void onColorChanged(int color) {
                                                // The color is saved each time this listener reports
                                                // one, not only when the picker closes.
                                                setLedColor(ringtonePickerSelectedMsisdn, color);
                                            }
                                        }, initialColor);
                                    }
                                }
                                else {
                                    // Unboxes one of the preset colors, for example Color.BLUE
                                    // from row 1.
                                    setLedColor(ringtonePickerSelectedMsisdn, (Integer) value);
                                }

                                // The list closes after any choice; for a custom color the picker
                                // dialog has already been opened on top of it.
                                dialog.dismiss();
                            }
                        };
                        AlertUtil.createThemedDialog(activity, activity.getString(R.string.conversation_list_chooser_led), adapter, listener).show();
                        break;
                    case 2:
                        DialogInterface.OnClickListener vibrateListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Positions match VibrateAdapter.elements: 0 forces vibration on,
                                // 1 forces it off, and 2 removes the contact's value so the
                                // account default applies again.
                                switch (which) {
                                    case 0:
                                        setVibrate(ringtonePickerSelectedMsisdn, true);
                                        break;
                                    case 1:
                                        setVibrate(ringtonePickerSelectedMsisdn, false);
                                        break;
                                    case 2:
                                        resetVibrate(ringtonePickerSelectedMsisdn);
                                        break;
                                }

                                dialog.dismiss();
                            }
                        };
                        AlertUtil.createThemedDialog(
                            activity,
                            activity.getResources().getString(R.string.conversation_list_chooser_vibrate),
                            new VibrateAdapter(activity, ringtonePickerSelectedMsisdn),
                            vibrateListener).show();
                        break;
                }

                // Closes the top menu after any row, once the picker or sub-dialog has been
                // started.
                dialog.dismiss();
            }

        };

        AlertUtil.createThemedDialog(
                activity,
                activity.getResources().getString(R.string.conversation_list_chooser_title),
                new RingtoneAdapter(activity),
                chooserListener).show();
    }

    // ---
    // Inner classes
    // ---
    public static class RingtoneAdapter extends BaseAdapter {

        // Variables
        private Context context;
        /**
         * The order of these rows fixes the "which" values handled in showRingtoneChooser.
         */
        int[] elements = {
                R.string.conversation_list_chooser_ringtone,
                R.string.conversation_list_chooser_led,
                R.string.conversation_list_chooser_vibrate
        };

        // Life cycle
        public RingtoneAdapter(Context context) {
            this.context = context;
        }

        // Overridden methods
        public int getCount() {
            return elements.length;
        }

        /**
         * Returns null because the chooser listener works from the position alone.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Fills the name field of a recycled or newly inflated row with the label for that
         * position.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            // We need to check the possibility to reuse convertView
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.chooser_list_item_view, parent, false);
            }

            if (convertView != null) {
                // We need to properly set content
                String text = context.getResources().getString(elements[position]);
                ((TextView) convertView.findViewById(R.id.name)).setText(text);
            }

            return convertView;
        }

    }

    public static class VibrateAdapter extends BaseAdapter {

        // Variables
        private Context context;
        private String ringtonePickerSelectedMsisdn;
        /**
         * Row order here must match the cases in the vibrate listener of showRingtoneChooser.
         */
        private int[] elements = {
                R.string.conversation_list_chooser_activated,
                R.string.conversation_list_chooser_deactivated,
                R.string.conversation_list_chooser_default
        };

        // Life cycle
        public VibrateAdapter(Context context, String ringtonePickerSelectedMsisdn) {
            this.context = context;
            this.ringtonePickerSelectedMsisdn = ringtonePickerSelectedMsisdn;
        }

        // Overridden methods
        public int getCount() {
            return elements.length;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Exactly one of the first two rows is checked, because isVibrate always returns the
         * account setting when the contact has none; the default row is never checked.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            // We need to check the possibility to reuse convertView
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.chooser_list_item_view, parent, false);
            }

            if (convertView != null) {
                // We need to properly set content
                String text = context.getResources().getString(elements[position]);
                ((TextView) convertView.findViewById(R.id.name)).setText(text);

                RadioButton button = (RadioButton) convertView.findViewById(R.id.radioButton);
                button.setVisibility(View.VISIBLE);
                // Unchecking first keeps a recycled row from showing the state of the row it was
                // used for earlier.
                button.setChecked(false);

                switch (position) {
                    case 0: // Activated
                        button.setChecked(isVibrate(ringtonePickerSelectedMsisdn));
                        break;
                    case 1: // Deactivated
                        button.setChecked(!isVibrate(ringtonePickerSelectedMsisdn));
                        break;
                }
            }

            return convertView;
        }

    }

    public static class LedAdapter extends BaseAdapter {

        // Variables
        private Context context;
        /**
         * colors and values are parallel arrays of eight entries; a position indexes both the
         * label and its color.
         */
        private int[] colors = new int[] {
                R.string.preference_notification_led_color_default,
                R.string.preference_notification_led_color_blue,
                R.string.preference_notification_led_color_green,
                R.string.preference_notification_led_color_red,
                R.string.preference_notification_led_color_yellow,
                R.string.preference_notification_led_color_magenta,
                R.string.preference_notification_led_color_cyan,
                R.string.preference_notification_led_color_custom
        };
        /**
         * The 0 entries at both ends do not serve as real colors, because getItem returns marker
         * strings for those positions.
         */
        private int[] values = new int[] {
                0,
                Color.BLUE,
                Color.GREEN,
                Color.RED,
                Color.YELLOW,
                Color.MAGENTA,
                Color.CYAN,
                0 // Custom
        };
        /**
         * Records whether the saved color equals any entry in values, including 0; the custom row
         * is checked only when it does not.
         */
        private boolean valuesContainsColor = false;
        private int savedColor = 0;

        // Life cycle
        public LedAdapter(Context context, String msisdn) {
            this.context = context;
            // Example: a saved Color.RED matches values[3], so row 3 is checked. A saved 0 matches
            // values[0], so the default row is checked. A saved 0xFF123456 matches nothing, so the
            // custom row is checked.
            savedColor = getLedColor(msisdn);
            for (int color : values) {
                if (color == savedColor) {
                    valuesContainsColor = true;
                    break;
                }
            }
        }

        // Overridden methods
        public int getCount() {
            return colors.length;
        }

        public Object getItem(int position) {
            if (position == 0) {
                return "reset_color";
            }
            // values.length - 1 is 7, the custom row, which is also the last entry of colors.
            if (position == values.length - 1) {
                return "custom_color";
            }
            return values[position];
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // We need to check the possibility to reuse convertView
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.chooser_list_item_view, parent, false);
            }

            if (convertView != null) {
                // We need to properly set content
                String text = context.getResources().getString(colors[position]);
                ((TextView) convertView.findViewById(R.id.name)).setText(text);

                RadioButton button = (RadioButton) convertView.findViewById(R.id.radioButton);
                button.setVisibility(View.VISIBLE);
                button.setChecked(false);

                // The same markers that the click listener acts on decide which row gets the radio
                // check.
                Object value = getItem(position);
                if (value instanceof String) {
                    if (value.equals("reset_color")) {
                        if (savedColor == 0) {
                            button.setChecked(true);
                        }
                    }
                    else if (value.equals("custom_color")) {
                        if (!valuesContainsColor) {
                            button.setChecked(true);
                        }
                    }
                }
                else {
                    // Only rows 1 to 6 reach this check, each comparing the saved color with its
                    // preset color.
                    if (savedColor == values[position]) {
                        button.setChecked(true);
                    }
                }
            }

            return convertView;
        }

    }

}
