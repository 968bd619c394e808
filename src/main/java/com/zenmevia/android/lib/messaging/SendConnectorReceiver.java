/*
 * Handles command broadcasts from the websms connector library and reports send results to
 * SendManager. It acts only on commands of type 4 whose bundle carries the expected key. The
 * message id comes from the first message URI, and the outcome comes from one status flag on the
 * connector spec. Any exception is caught and logged, so a malformed intent ends the call without
 * reaching SendManager.
 */
package com.zenmevia.android.lib.messaging;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.zenmevia.android.lib.dagger.DaggerBroadcastReceiver;
import com.zenmevia.android.lib.manager.SendManager;

import de.ub0r.android.websms.connector.common.ConnectorCommand;
import de.ub0r.android.websms.connector.common.ConnectorSpec;

import org.apache.log4j.Logger;

import javax.inject.Inject;

public class SendConnectorReceiver extends DaggerBroadcastReceiver {
    private static Logger logger = Logger
            .getLogger(SendConnectorReceiver.class);

    @Inject
    SendManager sendManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            ConnectorCommand command = new ConnectorCommand(intent);

            if (command.getType() == 4) {
                // verify that command was send by mysms
                Bundle bundle = command.getBundle();
                if (bundle.containsKey("sentByMysms")) {

                    String msgUri = command.getMsgUris()[0];
                    // parseId reads the last path segment as a number, so a URI ending in /42
                    // gives 42. Only the first URI is looked at, even when several are present.
                    long messageId = ContentUris.parseId(Uri.parse(msgUri));

                    // check if message has been sent successfully
                    ConnectorSpec spec = new ConnectorSpec(intent);
                    // A set status flag 32 maps to -1 and anything else maps to 0; this path
                    // produces no other codes.
                    int responseCode = spec.hasStatus((short) 32) ? -1
                            : 0;
                    sendManager.handleSendResponseConnector(messageId,
                            responseCode);
                }
            }
        } catch (Exception e) {
            logger.error("failed to handle send result", e);
        }
    }

}
