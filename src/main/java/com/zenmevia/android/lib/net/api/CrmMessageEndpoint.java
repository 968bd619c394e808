/*
 * Static wrappers that report CRM message clicks and views through Api.request.
 */
package com.zenmevia.android.lib.net.api;

import com.zenmevia.api.domain.crmMessage.CrmMessageClickedRequest;
import com.zenmevia.api.domain.crmMessage.CrmMessageClickedResponse;
import com.zenmevia.api.domain.crmMessage.CrmMessageViewedRequest;
import com.zenmevia.api.domain.crmMessage.CrmMessageViewedResponse;

public class CrmMessageEndpoint
{
	/**
	 * The button number is sent together with the message id so that the request identifies which
	 * button was clicked.
	 */
	public static CrmMessageClickedResponse setMessageClicked(int crmMessageId, int button)
	{
		CrmMessageClickedRequest request = new CrmMessageClickedRequest();
		request.setCrmMessageId(crmMessageId);
		request.setButton(button);
		return Api.request("/crm/message/clicked", request, CrmMessageClickedResponse.class);
	}

	public static CrmMessageViewedResponse setMessageViewed(int crmMessageId)
	{
		CrmMessageViewedRequest request = new CrmMessageViewedRequest();
		request.setCrmMessageId(crmMessageId);
		return Api.request("/crm/message/viewed", request, CrmMessageViewedResponse.class);
	}
}
