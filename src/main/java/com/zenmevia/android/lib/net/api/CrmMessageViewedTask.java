/*
 * Reports a CRM message view in the background and stores a local flag once the server accepts it.
 */
package com.zenmevia.android.lib.net.api;

import android.os.AsyncTask;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.util.CrmMessagePreferences;
import com.zenmevia.api.domain.crmMessage.CrmMessageViewedResponse;

public class CrmMessageViewedTask extends AsyncTask<Void, Void, CrmMessageViewedResponse>
{
	private int crmMessageId;

	public CrmMessageViewedTask(int crmMessageId)
	{
		this.crmMessageId = crmMessageId;
	}

	@Override
	protected CrmMessageViewedResponse doInBackground(Void... params)
	{
		CrmMessageViewedResponse viewedResponse = CrmMessageEndpoint.setMessageViewed(crmMessageId);
		// The view is recorded as sent only on error code 0.
		if (viewedResponse.getErrorCode() == 0)
		{
			CrmMessagePreferences.setMessageViewSent(App.getContext(), crmMessageId);
		}
		return viewedResponse;
	}
}
