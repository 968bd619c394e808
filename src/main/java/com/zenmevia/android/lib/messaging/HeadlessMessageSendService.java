/*
 * Background handler for RESPOND_VIA_MESSAGE intents. After it checks the action, the extras and
 * the recipients, it either forwards the intent to ComposeMessageActivity when showUI is set, or
 * queues the text with SendManager. Recipients come from the intent's data URI: they are split on
 * ';', resolved to contacts and collected into a Conversation. The contacts' numbers then choose
 * the carrier through MessageUtil.determineBestCarrier. Each rejected intent is logged at info
 * level and dropped.
 */
package com.zenmevia.android.lib.messaging;

import android.content.Intent;
import android.net.Uri;
import android.os.BaseBundle;
import android.text.TextUtils;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.activity.ComposeMessageActivity;
import com.zenmevia.android.lib.contact.Contact;
import com.zenmevia.android.lib.dagger.DaggerIntentService;
import com.zenmevia.android.lib.manager.SendManager;
import com.zenmevia.android.lib.util.MessageUtil;
import com.zenmevia.android.lib.util.connectors.SmsConnectorOrderDb;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import javax.inject.Inject;

public class HeadlessMessageSendService extends DaggerIntentService {

    private static Logger logger = Logger.getLogger(HeadlessMessageSendService.class);

    @Inject
    SendManager sendManager;

    public HeadlessMessageSendService() {
        super(HeadlessMessageSendService.class.getName());
    }

    /**
     * Example: "sms:123;456?body=hi" gives the scheme-specific part "123;456?body=hi", and cutting
     * at '?' leaves "123;456".
     */
    private String getRecipients(Uri intentUri) {
        String base = intentUri.getSchemeSpecificPart();
        // fall back to the raw string after the "sms:" prefix
        if (TextUtils.isEmpty(base) && intentUri.toString().startsWith("sms:")) {
            base = intentUri.toString().substring("sms:".length());
        }
        // Remove any query parameters from data to get the recipient list
        int pos = base.indexOf('?');
        if (pos != -1) {
            base = base.substring(0, pos);
        }
        return base;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String action = intent.getAction();
        // The action is checked first, so an intent with any other action is dropped before its
        // extras are read.
        if (!"android.intent.action.RESPOND_VIA_MESSAGE".equals(action)) {
            logger.info("wrong action: " + action);
            return;
        }
        BaseBundle extras = intent.getExtras();
        if (extras == null) {
            logger.info("called to send SMS but no extras");
            return;
        }
        String message = extras.getString(Intent.EXTRA_TEXT);
        String recipient = getRecipients(intent.getData());
        // An empty recipient string is rejected before the UI branch, so even the compose screen
        // needs at least one recipient.
        if (TextUtils.isEmpty(recipient)) {
            logger.info("recipient(s) cannot be empty");
            return;
        }
        // the caller may ask for the compose screen instead of sending directly
        if (extras.getBoolean("showUI", false)) {
            // The same intent is retargeted, so its data and extras reach the activity unchanged.
            // NEW_TASK is needed to start an activity from a service context.
            intent.setClass(this, ComposeMessageActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return;
        }

        // The text is checked only after the UI branch, so the compose screen can still open with
        // empty text.
        if (TextUtils.isEmpty(message)) {
            logger.info("message cannot be empty");
            return;
        }
        Conversation conversation = new Conversation();
        // recipient is non-empty here, so the split yields at least one part and addRecipient runs
        // at least once. That makes getRecipients non-null in the loop below. Repeated contacts
        // are dropped by addRecipient.
        for (String r : TextUtils.split(recipient, ";")) {
            conversation.addRecipient(App.getContactManager().getContact(r, false));
        }
        List<String> phones = new ArrayList<String>();
        for (Contact c : conversation.getRecipients()) {
            phones.add(c.getNumber());
        }
        // -1 means no carrier was chosen for these numbers and this text.
        int phoneId = MessageUtil.determineBestCarrier(this, phones, message);
        if (phoneId == -1) {
            // fall back to the mobile carrier
            phoneId = SmsConnectorOrderDb.StaticConnector.MOBILE_CARRIER.carrierId;
        }
        // The message is queued with the current time as its timestamp.
        sendManager.queueMessage(message, conversation, phoneId, System.currentTimeMillis());
    }
}
