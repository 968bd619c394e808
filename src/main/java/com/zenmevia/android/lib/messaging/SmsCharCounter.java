/*
 * Counts SMS parts and remaining characters while the user types, and reports them through the
 * abstract onChange. On each afterTextChanged it appends placeholder text for a pending attachment
 * or location link and asks CompatUtil for the count. When a routing listener is present, it also
 * flags 16-bit texts routed outside the FRIENDS carrier that exceed the UCS-2 limit, and shows a
 * warning dialog once each time the text crosses that limit. setHasAttachment and setHasLocation
 * take effect on the next text change.
 */
package com.zenmevia.android.lib.messaging;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.util.AlertUtil;
import com.zenmevia.android.lib.util.CompatUtil;
import com.zenmevia.android.lib.util.MessageUtil;
import com.zenmevia.android.lib.util.connectors.SmsConnectorOrderDb;

public abstract class SmsCharCounter implements TextWatcher {

    /**
     * This is read from App's context when the class loads, so that context must exist before the
     * class is first used.
     */
    private static final int MAX_LENGTH_UCS2 = App.getContext().getResources()
            .getInteger(R.integer.sms_max_length_ucs2);

    private Context context;

    private RoutingButtonListener rbl;

    private boolean hasAttachment = false;

    private boolean hasLocation = false;

    private boolean warningShown = false;

    private boolean messageTooLong = false;

    private static final String DUMMY_ATTACHMENT_TEXT;

    static {
        // Builds a newline, then the attachment base URL, then one x per key character. For
        // example, a key length of 4 adds xxxx, so the count reserves room for the link.
        Resources resources = App.getContext().getResources();
        String result = resources.getString(R.string.attachment_base_url);
        int length = resources.getInteger(R.integer.attachment_key_length);
        for (int i = 0; i < length; i++) {
            result += "x";
        }
        DUMMY_ATTACHMENT_TEXT = "\n" + result;
    }

    public SmsCharCounter(Context context, RoutingButtonListener rbl) {
        this.context = context;
        this.rbl = rbl;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        String str = s.toString();
        if (hasAttachment) {
            str += DUMMY_ATTACHMENT_TEXT;
        } else if (hasLocation) {
            str += "https://goo.gl/maps/xxxxx";
        }
        // The result is read here as parts, used, left and encoding, at indices 0 to 3.
        int[] counter = CompatUtil.calculateLength(str,
                MessageUtil.isMessage7Bit(str));
        if (rbl != null) {
            boolean isSmsExclusive = rbl.getCarrier() != SmsConnectorOrderDb.StaticConnector.FRIENDS.carrierId
                    && counter[3] == SmsMessage.ENCODING_16BIT;
            messageTooLong = isSmsExclusive
                    && str.length() > MAX_LENGTH_UCS2;
            // warningShown is cleared only when an exclusive text drops back under the limit, so
            // the dialog appears again after the next crossing.
            if (messageTooLong && !warningShown) {
                showDialog();
                warningShown = true;
            }
            if (isSmsExclusive && !messageTooLong) {
                warningShown = false;
            }
        }

        if (counter[0] > 1) {
            // 153, 134 and 67 are the per-part capacities of a concatenated SMS in 7-bit, 8-bit
            // and 16-bit encoding. For example, counter {3, u, 153} in 7-bit is reported as
            // onChange(2, u, 0).
            if (counter[3] == SmsMessage.ENCODING_7BIT
                    && counter[2] == 153
                    || counter[3] == SmsMessage.ENCODING_8BIT
                            && counter[2] == 134
                    || counter[3] == SmsMessage.ENCODING_16BIT
                            && counter[2] == 67) {
                // the last part is still empty, so report the previous
                // part as completely filled
                onChange(counter[0] - 1, counter[1], 0);
                return;
            }
        }

        onChange(counter[0], counter[1], counter[2]);
    }

    /**
     * Called when text changed.
     * 
     * @param messages
     *            Parts
     * @param used
     *            Chars used
     * @param left
     *            Chars left
     */
    public abstract void onChange(int messages, int used, int left);

    private void showDialog() {
        AlertDialog.Builder builder = AlertUtil.createThemedDialog(context,
                R.string.alert_general_title,
                R.string.alert_message_size_exceeded_text, true);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }

    /**
     * Shows the dialog again on every call while the text is too long. Without a routing listener
     * the flag is never set, so this returns false.
     */
    public boolean isMessageTooLong() {
        if (messageTooLong) {
            showDialog();
        }
        return messageTooLong;
    }

    public void setHasAttachment(boolean hasAttachment) {
        this.hasAttachment = hasAttachment;
    }

    public void setHasLocation(boolean hasLocation) {
        this.hasLocation = hasLocation;
    }

}
