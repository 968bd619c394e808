/*
 * Static wrappers that fetch, register and assign SMS connectors. createConnector turns a local
 * ConnectorSpec and one of its sub-connectors into a server request, filling in defaults for
 * limits the spec does not give. setConnectors sends the user's chosen connectors as one array.
 */
package com.zenmevia.android.sms.net.api;

import com.zenmevia.api.domain.smsConnector.SmsConnectorCreateRequest;
import com.zenmevia.api.domain.smsConnector.SmsConnectorCreateResponse;
import com.zenmevia.api.domain.smsConnector.SmsConnectorGetConnectorsRequest;
import com.zenmevia.api.domain.smsConnector.SmsConnectorGetConnectorsResponse;
import com.zenmevia.api.domain.userSmsConnector.UserSmsConnector;
import com.zenmevia.api.domain.userSmsConnector.UserSmsConnectorSetConnectorsRequest;
import com.zenmevia.api.domain.userSmsConnector.UserSmsConnectorSetConnectorsResponse;

import de.ub0r.android.websms.connector.common.ConnectorSpec;

public class SmsConnectorEndpoint {
	/**
	 * OS code sent on both connector requests; it is a separate value from the OS code that
	 * UserDeviceEndpoint sends.
	 */
	private static final int OS_ANDROID = 0;

	public static SmsConnectorGetConnectorsResponse getConnectors() {
		final SmsConnectorGetConnectorsRequest request = new SmsConnectorGetConnectorsRequest();
		request.setOs(OS_ANDROID);
		return Api.request("/sms/connector/connectors/get", request, SmsConnectorGetConnectorsResponse.class);
	}

	public static SmsConnectorCreateResponse createConnector(final ConnectorSpec connector, final ConnectorSpec.SubConnectorSpec subConnector) {
		final SmsConnectorCreateRequest request = new SmsConnectorCreateRequest();
		request.setPackageName(connector.getPackage());
		request.setName(connector.getName());

		int maxLength = connector.getLimitLength();
		if (maxLength <= 0) {
			// A limit of 0 or below is replaced, so a connector reporting 0 is registered with a
			// maximum length of 765.
			maxLength = 765;
		}

		request.setMaxLength(maxLength);
		request.setSubConnectorId(subConnector.getID());
		// If the sub-connector has feature flag 1, up to 50 recipients are allowed; otherwise only
		// 1.
		request.setMaxRecipients(subConnector.hasFeatures((short) 1) ? 50 : 1);
		// The encodings value is fixed at 1 for every connector created here.
		request.setEncodings(1);
		request.setOs(OS_ANDROID);

		return Api.request("/sms/connector/create", request, SmsConnectorCreateResponse.class);
	}

	/**
	 * The whole array replaces the user's connector list in a single request.
	 */
	public static UserSmsConnectorSetConnectorsResponse setConnectors(UserSmsConnector[] connectors) {
		final UserSmsConnectorSetConnectorsRequest request = new UserSmsConnectorSetConnectorsRequest();
		request.setConnectors(connectors);
		return Api.request("/user/sms/connector/connectors/set", request, UserSmsConnectorSetConnectorsResponse.class);
	}
}
