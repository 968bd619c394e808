/*
 * Shows the details of one SMS or MMS in a themed dialog. The constructor inflates the layout,
 * looks up its views and fills them from the message: the sending channel, the type, the sender or
 * recipient labels, the addresses with contact type labels, the delivery status, the date and the
 * size. A null message leaves every view as the layout defines it and sets only the title.
 * applyTheme styles the value views that the constructor stores in fields, and three title views
 * that it looks up by id.
 */
package com.zenmevia.android.lib.dialog;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.contact.Contact;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.messaging.MessageSyncEntry;
import com.zenmevia.android.lib.messaging.RoutingButtonListener;
import com.zenmevia.android.lib.messaging.SmsMmsMessage;
import com.zenmevia.android.lib.theme.MysmsTheme;
import com.zenmevia.android.lib.theme.ThemedBaseDialog;
import com.zenmevia.android.lib.util.MessageSyncUtil;
import com.zenmevia.android.theme.util.StringUtil;
import com.zenmevia.android.lib.util.connectors.SmsConnectorsCache;

/**
 * @brief Dialog to display SmsMmsMessage details
 */
public class MessageDetailDialog extends ThemedBaseDialog {

    private TextView type;

    private TextView number;

    private TextView date;

    private TextView channel;

    private TextView from;

    private TextView to;

    private TextView sent;

    private TextView received;

    private TextView statusText;

    private TextView size;

    /**
     * Constructor
     * 
     * @param messageDetail
     */
    public MessageDetailDialog(Context context, SmsMmsMessage messageDetail) {
        super(context);

        setContentView(R.layout.message_detail_dialog);
        setTitle(context.getString(R.string.message_detail_dialog_title));

        type = (TextView) findViewById(R.id.type);
        number = (TextView) findViewById(R.id.number);
        date = (TextView) findViewById(R.id.date);
        channel = (TextView) findViewById(R.id.channel);
        from = (TextView) findViewById(R.id.from);
        to = (TextView) findViewById(R.id.to);
        sent = (TextView) findViewById(R.id.sent);
        received = (TextView) findViewById(R.id.received);
        View statusView = findViewById(R.id.status);
        statusText = (TextView) findViewById(R.id.statusText);
        ImageView statusImage = (ImageView) findViewById(R.id.statusImage);
        View channelLayout = findViewById(R.id.channelLayout);
        View sizeLayout = findViewById(R.id.sizeLayout);
        size = (TextView) findViewById(R.id.size);
        // Every view update below depends on a message being present, so the lookups above run
        // even when there is none.
        if (messageDetail != null) {
            MessageSyncEntry messageSyncEntry = null;
            // Only SMS are looked up in the sync store, so an MMS always keeps origin 0 and shows
            // the SIM channel.
            if (messageDetail.isTypeSms()) {
        		messageSyncEntry = MessageSyncUtil.getMessage(context, messageDetail);
        	}
        	int origin = 0;
            if (messageSyncEntry != null) {
            	origin = messageSyncEntry.getOrigin();
            }
            // Origins 0, 1 and 2 map to fixed strings; any other origin is treated as a connector
            // id, and its carrier name is looked up.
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
                String carrierName = SmsConnectorsCache.getCarrierName(origin);
                // An unknown connector id returns no carrier name, so a generic connector label is
                // shown instead.
                if (carrierName == null) {
                	channel.setText(R.string.websms_connector_channel_default_text);
                }
                else {
                	channel.setText(carrierName);
                }
            }
        	
            // A message that is neither SMS nor MMS leaves the type text as the layout sets it.
            if (messageDetail.isTypeSms()) {
                type.setText(R.string.message_detail_dialog_type_sms);
            }
            else if (messageDetail.isTypeMms()) {
                type.setText(R.string.message_detail_dialog_type_mms);
            }

            // folder 1: received message
            if (messageDetail.getFolder() == 1) {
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

            // A null or empty address hides the address row and both direction labels, which
            // overrides the visibility set just above.
            if (messageDetail.getAddress() != null && messageDetail.getAddress().length() > 0) {
                boolean chatTitleFound = false;
                String addrs[] = null;
                if (messageDetail.getAddress() != null) {
                    // The address string can hold several recipients; it is split and normalized
                    // into one entry per number.
                    addrs = I18n.normalizeMsisdnMultiple(messageDetail.getAddress());
                    // A single address that belongs to a group chat shows the chat contact's name
                    // instead of a number, and the per-address list below is skipped.
                    if (addrs.length == 1
                            && App.getContactManager().isAddressGroupChat(addrs[0])) {
                        Contact contact = App.getContactManager().getContact(addrs[0], false);
                        number.setText(contact.getName());
                        chatTitleFound = true;
                    }
                }
                if (!chatTitleFound) {
                    String typeName = null;
                    if (addrs != null) {
                        SpannableStringBuilder addressBuilder = new SpannableStringBuilder();
                        // Joins the addresses with ", " and appends each contact's type label
                        // after its number. For example, two numbers where only the second has the
                        // label Mobile give "A, B Mobile".
                        for (String address : addrs) {
                            if (addressBuilder.length() > 0) {
                                addressBuilder.append(", ");
                            }
                            // Resetting the label for each address keeps one contact's type from
                            // carrying over to the next number.
                            typeName = null;
                            Contact contact = App.getContactManager().getContact(address, false);
                            if (contact != null) {
                                typeName = contact.getTypeName();
                            }
                            addressBuilder.append(address);
                            if (typeName != null && typeName.length() > 0) {
                                addressBuilder.append(" " + typeName);
                                // The type label is drawn in the number's own colour at reduced
                                // opacity. The RGB part is kept and alpha 0x60 is placed in the
                                // top byte, so a text colour of 0xFF333333 becomes 0x60333333.
                                int alpha = 0x60;
                                int color = number.getTextColors().getDefaultColor();
                                color = color & 0xffffff;
                                color = color | ((alpha & 0xff) << 24);
                                ForegroundColorSpan typeForegroundColorSpan = new ForegroundColorSpan(
                                        color);
                                // The span runs from the builder's length minus the label's length
                                // to the end, so it covers only the label and not the space before
                                // it.
                                addressBuilder.setSpan(typeForegroundColorSpan, addressBuilder
                                        .length()
                                        - typeName.length(), addressBuilder.length(), 0);
                            }
                        }
                        // Passing the builder itself keeps the colour spans in the text.
                        number.setText(addressBuilder);
                    }
                }
            }
            else {
                from.setVisibility(View.GONE);
                to.setVisibility(View.GONE);
                number.setVisibility(View.GONE);
            }
            int deliveryStatus = messageDetail.getDeliveryStatus();
            // The status row is shown first and hidden again only for codes other than the three
            // known ones.
            statusView.setVisibility(View.VISIBLE);
            // 64: pending, 128: failed, 0: complete
            if (deliveryStatus == 64) {
                // A pending status changes only the text; the status image keeps whatever
                // visibility the layout gives it.
                statusText.setText(R.string.message_detail_dialog_in_delivery);
            }
            else if (deliveryStatus == 128) {
                statusText.setText(R.string.message_detail_dialog_not_delivered);
                statusImage.setImageResource(R.drawable.sms_mms_failed);
                statusImage.setVisibility(View.VISIBLE);
            }
            else if (deliveryStatus == 0) {
                statusText.setText(R.string.message_detail_dialog_delivered);
                statusImage.setImageResource(R.drawable.sms_mms_delivered);
                statusImage.setVisibility(View.VISIBLE);
            }
            else {
                statusView.setVisibility(View.GONE);
            }
            // In SIM-only mode the channel row is hidden, whatever channel text was set above.
            if (RoutingButtonListener.SIM_ONLY) {
                channelLayout.setVisibility(View.GONE);
            }
            // A date of zero or less leaves the date view unchanged. Otherwise the text is the
            // locale's time format, then " - ", then the date in the pattern from the resource
            // string.
            if (messageDetail.getDate() > 0) {
                String dateString = DateFormat.getTimeFormat(getContext()).format(
                        messageDetail.getDate())
                        + " - ";
                dateString = dateString
                        + DateFormat.format(
                                getContext().getString(R.string.message_detail_dialog_date_format),
                                messageDetail.getDate()).toString();
                date.setText(dateString);
            }
            // The size row is revealed only for a positive size, shown in readable form; any other
            // size leaves the row as the layout sets it.
            if (messageDetail.getMessageSize() > 0) {
                size.setText(StringUtil.getReadableFileSize(messageDetail.getMessageSize()));
            	sizeLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Gives every value view and the type, status and channel title views the same info text
     * style. The title views are looked up here because they are not stored in fields.
     */
    @Override
    public void applyTheme(MysmsTheme theme) {
        theme.applyStyle(type, R.attr.infoTextStyle, R.styleable.infoText);
        theme.applyStyle(number, R.attr.infoTextStyle, R.styleable.infoText);
        theme.applyStyle(date, R.attr.infoTextStyle, R.styleable.infoText);
        theme.applyStyle(channel, R.attr.infoTextStyle, R.styleable.infoText);
        theme.applyStyle(from, R.attr.infoTextStyle, R.styleable.infoText);
        theme.applyStyle(to, R.attr.infoTextStyle, R.styleable.infoText);
        theme.applyStyle(sent, R.attr.infoTextStyle, R.styleable.infoText);
        theme.applyStyle(received, R.attr.infoTextStyle, R.styleable.infoText);
        theme.applyStyle(statusText, R.attr.infoTextStyle, R.styleable.infoText);
        theme.applyStyle(size, R.attr.infoTextStyle, R.styleable.infoText);
        theme
                .applyStyle(findViewById(R.id.typeTitle), R.attr.infoTextStyle,
                        R.styleable.infoText);
        theme.applyStyle(findViewById(R.id.statusTitle), R.attr.infoTextStyle,
                R.styleable.infoText);
        theme.applyStyle(findViewById(R.id.channelTitle), R.attr.infoTextStyle,
                R.styleable.infoText);
    }

}
