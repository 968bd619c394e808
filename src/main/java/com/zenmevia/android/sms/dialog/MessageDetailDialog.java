/*
 * Fills a read-only details view for one SMS or MMS message. It works out the channel from the
 * sync record, the message type, which of the from/to and sent/received labels apply, the number
 * with its contact type name, the delivery status and the timestamp. Each section writes straight
 * into views looked up from the layout, so a field whose case is not matched keeps whatever the
 * layout defines. A null message leaves the whole layout unfilled.
 */
package com.zenmevia.android.sms.dialog;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.contact.Contact;
import com.zenmevia.android.sms.i18n.I18n;
import com.zenmevia.android.sms.messaging.MessageSyncEntry;
import com.zenmevia.android.sms.messaging.SmsMmsMessage;
import com.zenmevia.android.sms.theme.MysmsTheme;
import com.zenmevia.android.sms.theme.ThemedBaseDialog;
import com.zenmevia.android.sms.util.MessageSyncUtil;
import com.zenmevia.android.sms.util.connectors.SmsConnectorsCache;

public class MessageDetailDialog extends ThemedBaseDialog {

    public MessageDetailDialog(Context context, SmsMmsMessage message) {
        super(context);
        setContentView(R.layout.message_detail_dialog);
        setTitle(context.getString(R.string.message_detail_dialog_title));

        TextView type = (TextView) findViewById(R.id.type);
        TextView number = (TextView) findViewById(R.id.number);
        TextView date = (TextView) findViewById(R.id.date);
        TextView channel = (TextView) findViewById(R.id.channel);
        TextView from = (TextView) findViewById(R.id.from);
        TextView to = (TextView) findViewById(R.id.to);
        TextView sent = (TextView) findViewById(R.id.sent);
        TextView received = (TextView) findViewById(R.id.received);
        View statusView = findViewById(R.id.status);
        TextView statusText = (TextView) findViewById(R.id.statusText);
        ImageView statusImage = (ImageView) findViewById(R.id.statusImage);

        if (message != null) {
            MessageSyncEntry entry = null;

            // Only SMS messages get a sync entry lookup, so MMS messages always end up with origin
            // 0.
            if (message.isTypeSms()) {
                entry = MessageSyncUtil.getMessage(context, message);
            }

            // Also the fallback when no sync entry is found, which selects the SIM channel text.
            int origin = 0;

            if (entry != null) {
                origin = entry.getOrigin();
            }

            // origins 0-2 are built in channels, others map to SMS connectors
            if (origin == 0) {
                channel.setText(R.string.message_detail_dialog_channel_sim);
            }
            else if (origin == 1) {
                channel.setText(R.string.message_detail_dialog_channel_mysms);
            }
            else if (origin == 2) {
                channel.setText(R.string.message_detail_dialog_channel_a2a);
            }
            else {
                // Any other origin, including negative values, is passed to the connector cache,
                // and an unknown one falls back to the default connector text.
                String name = SmsConnectorsCache.getCarrierName(origin);

                if (name == null) {
                    channel.setText(R.string.websms_connector_channel_default_text);
                }
                else {
                    channel.setText(name);
                }
            }

            if (message.isTypeSms()) {
                type.setText(R.string.message_detail_dialog_type_sms);
            }
            else if (message.isTypeMms()) {
                type.setText(R.string.message_detail_dialog_type_mms);
            }

            // Folder 1 shows the from and received labels and hides to and sent; every other
            // folder value shows the opposite pair.
            if (message.getFolder() == 1) {
                from.setVisibility(View.VISIBLE);
                received.setVisibility(View.VISIBLE);

                to.setVisibility(View.GONE);
                sent.setVisibility(View.GONE);
            }
            else {
                to.setVisibility(View.VISIBLE);
                sent.setVisibility(View.VISIBLE);

                from.setVisibility(View.GONE);
                received.setVisibility(View.GONE);
            }

            // An empty or missing address hides the number and both from and to labels, overriding
            // the visibility chosen just above; sent and received keep their setting.
            if (message.getAddress() != null && message.getAddress().length() > 0) {
                String msisdn = message.getAddress();

                if (msisdn != null) {
                    msisdn = I18n.normalizeMsisdn(msisdn);
                }

                String numberType = null;

                if (msisdn != null) {
                    Contact contact = App.getContactManager().getContact(msisdn, false);

                    if (contact != null) {
                        numberType = contact.getTypeName();
                    }
                }

                if (numberType != null && numberType.length() > 0) {
                    SpannableStringBuilder text = new SpannableStringBuilder(msisdn);
                    text.append(" " + numberType);

                    // Keeps the RGB of the view's default text colour and replaces its alpha with
                    // 0x60 (about 38 percent). For example, 0xFF333333 becomes 0x60333333, so the
                    // type name reads as a faded suffix.
                    int color = (number.getTextColors().getDefaultColor() & 0xFFFFFF) | 0x60000000;
                    ForegroundColorSpan span = new ForegroundColorSpan(color);
                    // The span covers only the appended type name, not the leading space. For the
                    // text '+4312345 Mobile' (15 chars), the span runs from 15 - 6 = 9 to 15.
                    text.setSpan(span, text.length() - numberType.length(), text.length(), 0);

                    number.setText(text);
                }
                else {
                    number.setText(msisdn);
                }
            }
            else {
                from.setVisibility(View.GONE);
                to.setVisibility(View.GONE);
                number.setVisibility(View.GONE);
            }

            int status = message.getDeliveryStatus();
            statusView.setVisibility(View.VISIBLE);

            // Status 64, 128 and 0 each get their own text, and the last two also get an icon. Any
            // other value hides the whole status row.
            if (status == 64) {
                statusText.setText(R.string.message_detail_dialog_in_delivery);
            }
            else if (status == 128) {
                statusText.setText(R.string.message_detail_dialog_not_delivered);
                statusImage.setImageResource(R.drawable.sms_mms_failed);
                statusImage.setVisibility(View.VISIBLE);
            }
            else if (status == 0) {
                statusText.setText(R.string.message_detail_dialog_delivered);
                statusImage.setImageResource(R.drawable.sms_mms_delivered);
                statusImage.setVisibility(View.VISIBLE);
            }
            else {
                statusView.setVisibility(View.GONE);
            }

            if (message.getDate() > 0L) {
                // Time follows the device's 12/24-hour setting, then ' - ', then the date in the
                // pattern from resources, e.g. '14:05 - ' followed by the formatted date.
                String strDate =
                        DateFormat.getTimeFormat(getContext()).format(message.getDate()) + " - ";

                strDate +=
                        DateFormat.format(
                                getContext().getString(R.string.message_detail_dialog_date_format),
                                message.getDate()).toString();

                date.setText(strDate);
            }
        }
    }

    @Override
    public void applyTheme(MysmsTheme theme) {
        
    }    
}
