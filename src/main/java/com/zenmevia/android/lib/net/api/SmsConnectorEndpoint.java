/*
 * Builds request objects for the SMS connector service calls and hands each to Api.request with a
 * fixed path and the response class to decode into. createConnector copies fields from a
 * ConnectorSpec and one of its sub-connector specs, getConnectors sends only an os value, and
 * setConnectors sends the caller's connector array as given.
 */
package com.zenmevia.android.lib.net.api;

import com.zenmevia.api.domain.smsConnector.SmsConnectorCreateRequest;
import com.zenmevia.api.domain.smsConnector.SmsConnectorCreateResponse;
import com.zenmevia.api.domain.smsConnector.SmsConnectorGetConnectorsRequest;
import com.zenmevia.api.domain.smsConnector.SmsConnectorGetConnectorsResponse;
import com.zenmevia.api.domain.userSmsConnector.UserSmsConnector;
import com.zenmevia.api.domain.userSmsConnector.UserSmsConnectorSetConnectorsRequest;
import com.zenmevia.api.domain.userSmsConnector.UserSmsConnectorSetConnectorsResponse;

import de.ub0r.android.websms.connector.common.ConnectorSpec;

public class SmsConnectorEndpoint {

    public static SmsConnectorCreateResponse createConnector(ConnectorSpec connectorSpec,
            ConnectorSpec.SubConnectorSpec subConnectorSpec) {
        SmsConnectorCreateRequest request = new SmsConnectorCreateRequest();
        request.setPackageName(connectorSpec.getPackage());
        request.setName(connectorSpec.getName());
        // The max length falls back to 765 when the connector reports a limit of zero or less: a
        // limit of 0 sends 765, while a limit of 160 sends 160.
        request.setMaxLength(
                connectorSpec.getLimitLength() > 0 ? connectorSpec.getLimitLength() : 765);
        request.setSubConnectorId(subConnectorSpec.getID());
        // The recipient limit is 50 when the sub-connector has feature flag 1, and 1 otherwise.
        request.setMaxRecipients(subConnectorSpec.hasFeatures((short) 1)
                ? 50 : 1);
        request.setEncodings(1);
        request.setOs(0);
        return Api.request("/sms/connector/create", request, SmsConnectorCreateResponse.class);
    }

    public static SmsConnectorGetConnectorsResponse getConnectors() {
        SmsConnectorGetConnectorsRequest request = new SmsConnectorGetConnectorsRequest();
        request.setOs(0);
        return Api
                .request("/sms/connector/connectors/get", request, SmsConnectorGetConnectorsResponse.class);
    }

    public static UserSmsConnectorSetConnectorsResponse setConnectors(
            UserSmsConnector[] connectors) {
        UserSmsConnectorSetConnectorsRequest request = new UserSmsConnectorSetConnectorsRequest();
        request.setConnectors(connectors);
        return Api.request("/user/sms/connector/connectors/set", request,
                UserSmsConnectorSetConnectorsResponse.class);
    }

}
