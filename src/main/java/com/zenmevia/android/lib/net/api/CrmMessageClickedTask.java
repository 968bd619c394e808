/*
 * Sends a click on a CRM message button off the main thread and records locally that the click was
 * delivered.
 */
package com.zenmevia.android.lib.net.api;

import android.os.AsyncTask;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.util.CrmMessagePreferences;
import com.zenmevia.api.domain.crmMessage.CrmMessageClickedResponse;

public class CrmMessageClickedTask extends AsyncTask<Void, Void, CrmMessageClickedResponse>
{
	private int crmMessageId;
	private int buttonId;

	public CrmMessageClickedTask(int crmMessageId, int buttonId)
	{
		this.crmMessageId = crmMessageId;
		this.buttonId = buttonId;
	}

	@Override
	protected CrmMessageClickedResponse doInBackground(Void... params)
	{
		CrmMessageClickedResponse crmMessageClickedResponse =
				CrmMessageEndpoint.setMessageClicked(crmMessageId, buttonId);
		// An error code of 0 is treated as success, so the sent flag is stored only then and a
		// failed call leaves it unset.
		if (crmMessageClickedResponse.getErrorCode() == 0)
		{
			CrmMessagePreferences.setButtonClickSent(App.getContext(), crmMessageId);
		}
		return crmMessageClickedResponse;
	}
}
