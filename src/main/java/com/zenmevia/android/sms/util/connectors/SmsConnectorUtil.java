/*
 * Calls the server's connector endpoints and opens a connector's own settings screen.
 * getConnectors fetches the connector list at most once per ten-minute window unless forced, and
 * keeps the time of the last successful fetch in account preferences. syncSmsConnectors uploads
 * the user's connector order. Error responses are logged and reported as null or false.
 */
package com.zenmevia.android.sms.util.connectors;

import android.content.Intent;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.account.AccountPreferences;
import com.zenmevia.android.sms.net.api.SmsConnectorEndpoint;
import com.zenmevia.api.domain.smsConnector.SmsConnector;
import com.zenmevia.api.domain.smsConnector.SmsConnectorCreateResponse;
import com.zenmevia.api.domain.smsConnector.SmsConnectorGetConnectorsResponse;
import com.zenmevia.api.domain.userSmsConnector.UserSmsConnector;
import com.zenmevia.api.domain.userSmsConnector.UserSmsConnectorSetConnectorsResponse;

import de.ub0r.android.websms.connector.common.ConnectorSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SmsConnectorUtil {

	/**
	 * Ten minutes in milliseconds (600000).
	 */
	private static final int CONNECTOR_UPDATE_WAIT = 1000 * 60 * 10;

	public static void showPreferences(String connectorPackage) {
		// A package p is opened through the action p + ".PREFS"; NEW_TASK is needed because the
		// activity is started from the application context.
		String type = connectorPackage + ".PREFS";
		try {
			Intent intent = new Intent(type);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			App.getContext().startActivity(intent);
		}
		catch (Exception e) {
			App.error("failed to show preferences screen", e);
		}
	}

	public static List<SmsConnector> getConnectors(boolean force) {
		AccountPreferences prefs = App.getAccountPreferences();
		long lastUpdate = prefs.getLastConnectorUpdateTime();
		// Example: 5 minutes after the last successful fetch, an unforced call returns null
		// without a request. Null also means an error, and the time is saved only on success, so a
		// failed fetch is retried on the next call.
		if (force || System.currentTimeMillis() - CONNECTOR_UPDATE_WAIT > lastUpdate) {
			SmsConnectorGetConnectorsResponse resp = SmsConnectorEndpoint.getConnectors();
			if (resp.getErrorCode() == 0) {
				// Arrays.asList gives a fixed-size list, so callers cannot add to or remove from
				// it.
				List<SmsConnector> ret = Arrays.asList(resp.getConnectors());
				prefs.setLastConnectorUpdateTime(System.currentTimeMillis());
				return ret;
			}
			else {
				App.warn("Unable to get list of connectors: " + resp.getErrorCode());
				return null;
			}
		}
		return null;
	}

	public static boolean createConnector(ConnectorSpec connectorSpec, ConnectorSpec.SubConnectorSpec subConnectorSpec) {
		SmsConnectorCreateResponse resp = SmsConnectorEndpoint.createConnector(connectorSpec, subConnectorSpec);
		if (resp.getErrorCode() != 0) {
			App.warn("Unable to create connector: " + resp.getErrorCode());
			return false;
		}
		return true;
	}

	public static boolean syncSmsConnectors(List<SmsConnectorOrderData> orderData) {
		List<UserSmsConnector> connectors = new ArrayList<UserSmsConnector>();
		for (SmsConnectorOrderData d : orderData) {
			// Friends entries are never uploaded; every other entry sends its carrier id, name and
			// both priorities.
			if (!d.isFriends()) {
				SmsConnectorOrder order = d.getOrder();
				UserSmsConnector con = new UserSmsConnector();
				con.setSmsConnectorId(d.getCarrierId());
				con.setName(d.getName());
				con.setPriorityNational(order.getSortOrderNational());
				con.setPriorityForeign(order.getSortOrderInternational());
				connectors.add(con);
			}
		}

		// An exception from the request is logged and reported as false.
		try {
			UserSmsConnectorSetConnectorsResponse resp = SmsConnectorEndpoint.setConnectors(connectors.toArray(new UserSmsConnector[connectors.size()]));
			if (resp.getErrorCode() == 0) {
				return true;
			}
		}
		catch (Exception e) {
			App.error("failed to sync sms connectors", e);
		}

		return false;
	}
}
