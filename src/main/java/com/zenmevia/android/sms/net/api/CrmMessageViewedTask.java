/*
 * Background task that reports that a CRM message was viewed. It records the view as sent in
 * CrmMessagePreferences only when the server answers with error code 0.
 */
package com.zenmevia.android.sms.net.api;

import android.os.AsyncTask;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.util.CrmMessagePreferences;
import com.zenmevia.api.domain.crmMessage.CrmMessageViewedResponse;

public class CrmMessageViewedTask extends AsyncTask<Void, Void, CrmMessageViewedResponse> {
	private int crmMessageId;

	public CrmMessageViewedTask(int crmMessageId) {
		this.crmMessageId = crmMessageId;
	}

	@Override
	protected CrmMessageViewedResponse doInBackground(final Void... notUsed) {
		final CrmMessageViewedResponse resp = CrmMessageEndpoint.setMessageViewed(crmMessageId);
		// On any non-zero code the view is not recorded as sent.
		if (resp.getErrorCode() == 0) {
			CrmMessagePreferences.setMessageViewSent(App.getContext(), crmMessageId);
		}
		return resp;
	}
}
