/*
 * Static wrappers that report CRM message events, a view or a button click, to the server. Each
 * posts a request built from the message id through Api.request.
 */
package com.zenmevia.android.sms.net.api;

import com.zenmevia.api.domain.crmMessage.CrmMessageClickedRequest;
import com.zenmevia.api.domain.crmMessage.CrmMessageClickedResponse;
import com.zenmevia.api.domain.crmMessage.CrmMessageViewedRequest;
import com.zenmevia.api.domain.crmMessage.CrmMessageViewedResponse;

public class CrmMessageEndpoint {
	public static CrmMessageViewedResponse setMessageViewed(int crmMessageId) {
		final CrmMessageViewedRequest request = new CrmMessageViewedRequest();
		request.setCrmMessageId(crmMessageId);
		return Api.request("/crm/message/viewed", request, CrmMessageViewedResponse.class);
	}

	/**
	 * The button id is sent beside the message id, so the server can tell which button of the
	 * message was clicked.
	 */
	public static CrmMessageClickedResponse setMessageClicked(int crmMessageId, int buttonId) {
		final CrmMessageClickedRequest request = new CrmMessageClickedRequest();
		request.setCrmMessageId(crmMessageId);
		request.setButton(buttonId);
		return Api.request("/crm/message/clicked", request, CrmMessageClickedResponse.class);
	}
}
