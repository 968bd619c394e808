// Replacement for the websms connector API (no registry serves it): a command to a connector, carried in Intent extras.
package de.ub0r.android.websms.connector.common;

import android.content.Intent;
import android.os.Bundle;

/**
 * Keeps its values in one Bundle, which travels as the "command" extra of an Intent. Type 2 asks
 * for an update (the balance), type 4 sends a message.
 */
public class ConnectorCommand {

    private static final String EXTRA_COMMAND = "command";
    private static final String TYPE = "command_type";
    private static final String DEFAULT_PREFIX = "command_default_prefix";
    private static final String DEFAULT_SENDER = "command_default_sender";
    private static final String SUB_CONNECTOR = "command_sub_connector";
    private static final String RECIPIENTS = "command_recipients";
    private static final String TEXT = "command_text";
    private static final String FLASH_SMS = "command_flash_sms";
    private static final String MSG_URIS = "command_msg_uris";

    private static final int TYPE_UPDATE = 2;
    private static final int TYPE_SEND = 4;

    private final Bundle bundle;

    public ConnectorCommand(Intent intent) {
        Bundle extra = intent.getBundleExtra(EXTRA_COMMAND);
        bundle = extra != null ? extra : new Bundle();
    }

    private ConnectorCommand(int type, String defaultPrefix, String defaultSender) {
        bundle = new Bundle();
        bundle.putInt(TYPE, type);
        bundle.putString(DEFAULT_PREFIX, defaultPrefix);
        bundle.putString(DEFAULT_SENDER, defaultSender);
    }

    public static ConnectorCommand send(String subConnectorId, String defaultPrefix, String defaultSender,
            String[] recipients, String text, boolean flashSms) {
        ConnectorCommand command = new ConnectorCommand(TYPE_SEND, defaultPrefix, defaultSender);
        command.bundle.putString(SUB_CONNECTOR, subConnectorId);
        command.bundle.putStringArray(RECIPIENTS, recipients);
        command.bundle.putString(TEXT, text);
        command.bundle.putBoolean(FLASH_SMS, flashSms);
        return command;
    }

    public static ConnectorCommand update(String defaultPrefix, String defaultSender) {
        return new ConnectorCommand(TYPE_UPDATE, defaultPrefix, defaultSender);
    }

    public int getType() {
        return bundle.getInt(TYPE);
    }

    /**
     * The command's own Bundle: values put here travel with the command.
     */
    public Bundle getBundle() {
        return bundle;
    }

    public String[] getMsgUris() {
        return bundle.getStringArray(MSG_URIS);
    }

    public void setMsgUris(String[] msgUris) {
        bundle.putStringArray(MSG_URIS, msgUris);
    }

    public Intent setToIntent(Intent intent) {
        if (intent == null) {
            intent = new Intent();
        }
        intent.putExtra(EXTRA_COMMAND, bundle);
        return intent;
    }
}
