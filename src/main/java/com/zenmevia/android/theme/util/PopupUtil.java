/*
 * Builds two message-related popups for the themed UI. createMessageDetailPopup inflates a detail
 * layout into a Toast and fills the type, status and date rows from numeric codes, hiding rows
 * that do not apply. The status switch may hide the date rows before the date step runs, and the
 * incoming flag hides the status rows last, so later steps never bring a hidden row back.
 * showAttachmentPopupMenu inflates a PopupMenu, tints its icons for the active theme and hides the
 * location entry when no location is given. It then asks the menu's internal helper to show icons
 * before displaying it.
 */
package com.zenmevia.android.theme.util;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmevia.android.theme.R;
import com.zenmevia.android.theme.R;
import com.zenmevia.android.theme.R;
import com.zenmevia.android.theme.R;
import com.zenmevia.android.theme.ThemePreferences;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class PopupUtil {

    /**
     * Returns the toast without showing it; the caller decides when to call show.
     */
    public static Toast createMessageDetailPopup(Context context, int messageType, int messageStatus, boolean isIncomingMessage, long msgDate) {

        LayoutInflater inflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.message_detail,
                null);

        // The toast is created with no text because its content comes entirely from the custom
        // view set next.
        Toast toast = Toast.makeText(context, null, Toast.LENGTH_SHORT);

        toast.setView(layout);

        TextView type = (TextView)layout.findViewById(R.id.type);
        TextView date = (TextView)layout.findViewById(R.id.date);
        TextView dateTitle = (TextView)layout.findViewById(R.id.dateTitle);
        TextView status = (TextView)layout.findViewById(R.id.status);
        TextView statusTitle = (TextView)layout.findViewById(R.id.statusTitle);

        // Type 1 and every unknown code both read as connector.
        if (messageType == 3) {
            type.setText(R.string.message_detail_type_mms);
        }
        else if(messageType == 0) {
            type.setText(R.string.message_detail_type_sms);
        }
        else if (messageType == 4) {
            type.setText(R.string.message_detail_type_sms2);
        }
        else if (messageType == 1) {
            type.setText(R.string.message_detail_type_connector);
        }
        else if (messageType == 2) {
            type.setText(R.string.message_detail_type_chat);
        }
        else {
            type.setText(R.string.message_detail_type_connector);
        }

        switch (messageStatus) {
        case 0:
            status.setText(R.string.message_detail_status_sent);
            break;
        case 1:
            status.setText(R.string.message_detail_status_pending_cod);
            break;
        case 2:
            status.setText(R.string.message_detail_dialog_delivered);
            break;
        case 3:
            status.setText(R.string.message_detail_status_failed_cod);
            break;

        // Scheduled and failed messages drop the date rows here. The date step below only sets
        // text or hides, so these rows stay hidden whatever msgDate is.
        case 4:
            date.setVisibility(View.GONE);
            dateTitle.setVisibility(View.GONE);
            // Uses the same future-date test as the status label, so 0 or any past time reads as
            // sending.
            if (msgDate > System.currentTimeMillis()) {
                MessageDateFormatter formatter = MessageDateFormatter.getInstance(context);
                status.setText(context.getString(R.string.message_status_scheduled) + " " + formatter.formatScheduling(msgDate) + " " + formatter.formatTime(msgDate));
            }
            else {
                status.setText(R.string.message_detail_status_sending);
            }
            break;

        case 5:
        case 6:
            date.setVisibility(View.GONE);
            dateTitle.setVisibility(View.GONE);
            status.setText(R.string.message_detail_status_send_failed);
            break;

        // Unlisted codes leave no status row at all.
        default:
            status.setVisibility(View.GONE);
            statusTitle.setVisibility(View.GONE);
        }

        // A date of 0 or below means no known date, so both date rows are hidden. Otherwise the
        // title is replaced only for incoming messages; outgoing ones keep the layout's own title
        // text.
        if (msgDate > 0) {
            if (isIncomingMessage) {
                dateTitle.setText(R.string.message_detail_dialog_received);
            }

            // Both formats follow the device's date and time settings, and the two parts are
            // joined by a spaced dash.
            java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
            java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);

            date.setText(dateFormat.format(msgDate) + "  -  " + timeFormat.format(msgDate));
        }
        else {
            dateTitle.setVisibility(View.GONE);
            date.setVisibility(View.GONE);
        }

        // Incoming messages never show a status, even when the switch above filled one in.
        if (isIncomingMessage) {
            statusTitle.setVisibility(View.GONE);
            status.setVisibility(View.GONE);
        }

        return toast;
    }

    /**
     * Any failure is logged; a failure in the reflection below only leaves the icons hidden, any
     * other failure means the menu is not shown.
     */
    public static void showAttachmentPopupMenu(final Context context, final int popupMenuResourceId, View anchor, PopupMenu.OnMenuItemClickListener notify, boolean isLocationPresent) {
        try {
            PopupMenu popup = new PopupMenu(context, anchor);
            popup.inflate(popupMenuResourceId);
            if (notify != null) {
                popup.setOnMenuItemClickListener(notify);
            }

            for (int i = 0; i < popup.getMenu().size(); i++) {
                MenuItem item = popup.getMenu().getItem(i);

                // A stored active theme of "1" picks the dark menu item color; any other value
                // picks the light one.
                if ("1".equals(ThemePreferences.getActiveTheme(context))) {
                    item.setIcon(ThemeUtil.getTintDrawable(context, item.getIcon(), R.color.menu_item_dark_color, true));
                }
                else {
                    item.setIcon(ThemeUtil.getTintDrawable(context, item.getIcon(), R.color.menu_item_light_color, true));
                }

                // The location entry is the only item whose visibility depends on the caller.
                if (item.getItemId() == R.id.menu_attach_location) {
                    item.setVisible(isLocationPresent);
                }
            }

            try {
            // Force the popup helper to show icons via reflection
            Field[] fields = popup.getClass().getDeclaredFields();
            // getDeclaredFields sees only fields declared on the popup's own runtime class, not
            // inherited ones, and the loop stops at the first field named mPopup.
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popup);
                    // Looks up setForceShowIcon by name on the helper's runtime class and calls it
                    // with true.
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper
                            .getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod(
                            "setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
            } catch (Exception e) {
                Log.w("mysms:Themes", "Couldn't force popupmenu icons ", e);
            }
            // The menu is shown even if forcing icons failed, since the inner block catches that
            // failure.
            popup.show();
        }
        catch (Exception e) {
            Log.e("mysms:Themes", "Couldn't show attachment popupmenu ", e);
        }
    }

}
