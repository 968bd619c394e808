/*
 * Background task that reports a button click on a CRM message. It records the click as sent in
 * CrmMessagePreferences only when the server answers with error code 0.
 */
package com.zenmevia.android.sms.net.api;

import android.os.AsyncTask;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.util.CrmMessagePreferences;
import com.zenmevia.api.domain.crmMessage.CrmMessageClickedResponse;

public class CrmMessageClickedTask extends AsyncTask<Void, Void, CrmMessageClickedResponse> {
	private int crmMessageId, buttonId;

	public CrmMessageClickedTask(int crmMessageId, int buttonId) {
		this.crmMessageId = crmMessageId;
		this.buttonId = buttonId;
	}

	@Override
	protected CrmMessageClickedResponse doInBackground(final Void... notUsed) {
		// Runs on the AsyncTask worker thread because the endpoint call blocks on the network.
		final CrmMessageClickedResponse resp = CrmMessageEndpoint.setMessageClicked(crmMessageId, buttonId);
		// Any non-zero code leaves the click unrecorded, so it is not marked as sent.
		if (resp.getErrorCode() == 0) {
			CrmMessagePreferences.setButtonClickSent(App.getContext(), crmMessageId);
		}
		return resp;
	}
}
