package com.zenmevia.android.lib.util.connectors;

import android.content.Intent;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.android.lib.net.api.SmsConnectorEndpoint;
import com.zenmevia.api.domain.Response;
import com.zenmevia.api.domain.smsConnector.SmsConnector;
import com.zenmevia.api.domain.smsConnector.SmsConnectorGetConnectorsResponse;
import com.zenmevia.api.domain.userSmsConnector.UserSmsConnector;

import de.ub0r.android.websms.connector.common.ConnectorSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Server calls and local helpers for SMS connectors; failures are logged and reported as false or
 * null, not thrown.
 */
public class SmsConnectorUtil {

    private static Logger logger = Logger.getLogger(SmsConnectorUtil.class);

    /**
     * Call API to create a connector for the given {@link ConnectorSpec} and
     * {@link ConnectorSpec.SubConnectorSpec}.
     * 
     * @param connectorSpec
     *            the connector
     * @param subConnectorSpec
     *            the sub connector
     * @return true if the connector was created
     */
    public static boolean createConnector(ConnectorSpec connectorSpec,
            ConnectorSpec.SubConnectorSpec subConnectorSpec) {
        Response response = SmsConnectorEndpoint.createConnector(connectorSpec, subConnectorSpec);
        // An error code of 0 means success; anything else is logged with its code.
        if (response.getErrorCode() == 0) {
            return true;
        } else {
            logger.warn("Unable to create connector: " + response.getErrorCode());
            return false;
        }
    }

    /**
     * Get list of available connectors.
     * 
     * @param force
     *            If true force reload of connectors.
     * @return the connectors, or null if not reloaded or the request failed
     */
    public static List<SmsConnector> getConnectors(boolean force) {
        AccountPreferences prefs = App.getAccountPreferences();

        long last = prefs.getLastConnectorUpdateTime();

        // check if we should update
        if (force || (System.currentTimeMillis() - 10 * 60 * 1000) > last) {
            SmsConnectorGetConnectorsResponse response = SmsConnectorEndpoint.getConnectors();
            if (response.getErrorCode() == 0) {
                List<SmsConnector> smsConnectors = Arrays.asList(response.getConnectors());
                // The update time is stored only after a successful response, so a failed request
                // is retried on the next call.
                prefs.setLastConnectorUpdateTime(System.currentTimeMillis());
                return smsConnectors;
            } else {
                logger.warn("Unable to get list of connectors: " + response.getErrorCode());
            }
        }
        // Null means both that no reload was due and that the request failed; callers must keep
        // their cached list either way.
        return null;
    }

    /**
     * Show the settings screen for the given connector.
     * 
     * @param packageName
     *            package name of the connector
     */
    public static void showPreferences(String packageName) {
        try {
            // The action name is the package name plus ".PREFS"; a missing activity is caught and
            // logged rather than thrown.
            Intent i = new Intent(packageName + ".PREFS");
            // Needed because the start uses the application context, not an activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            App.getContext().startActivity(i);
        } catch (Exception e) {
            logger.error("failed to show preferences screen", e);
        }
    }

    /**
     * Sync connector data with server.
     */
    public static boolean syncSmsConnectors(final List<SmsConnectorOrderData> smsConnectors) {
        List<UserSmsConnector> list = new ArrayList<UserSmsConnector>();
        for (SmsConnectorOrderData parent : smsConnectors) {
            if (!parent.isFriends()) {
                SmsConnectorOrder order = parent.getOrder();
                UserSmsConnector userSmsConnector = new UserSmsConnector();
                userSmsConnector.setSmsConnectorId(parent.getCarrierId());
                userSmsConnector.setName(parent.getName());
                userSmsConnector.setPriorityNational(order.getSortOrderNational());
                userSmsConnector.setPriorityForeign(order.getSortOrderInternational());
                list.add(userSmsConnector);
            }
        }

        try {
            if (SmsConnectorEndpoint
                    .setConnectors(list.toArray(new UserSmsConnector[list.size()]))
                    .getErrorCode() == 0) {
                return true;
            }
        } catch (Exception e) {
            logger.error("failed to sync sms connectors", e);
        }
        return false;
    }
}
