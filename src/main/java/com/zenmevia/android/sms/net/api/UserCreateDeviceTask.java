/*
 * Background task that registers this device with the server and then brings settings and syncs up
 * to date. It runs only if a password is stored. On error code 0 it saves the device id and starts
 * a settings GET, and pushes local preferences once that GET finishes. On the UI thread
 * afterwards, a result of 0 triggers a C2DM registration check and starts the syncs.
 */
package com.zenmevia.android.sms.net.api;

import android.os.AsyncTask;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.account.AccountPreferences;
import com.zenmevia.android.sms.net.c2dm.C2DMRegistration;
import com.zenmevia.android.sms.net.sync.SyncService;
import com.zenmevia.api.domain.userDevice.UserDeviceCreateResponse;

public class UserCreateDeviceTask extends AsyncTask<Void, Void, Integer> {
	private boolean force;
	private boolean restoreMessages;
	private AccountPreferences preferences;

	public UserCreateDeviceTask(boolean force, boolean restoreMessages) {
		this.preferences = App.getAccountPreferences();
		this.force = force;
		this.restoreMessages = restoreMessages;
	}

	@Override
	protected Integer doInBackground(final Void... notUsed) {
		// Stays -1 when no password is stored or an exception is caught, so onPostExecute skips
		// the follow-up work.
		int errorCode = -1;
		try {
			if(preferences.getPassword() != null) {
				final String pushId = preferences.getC2dmId();
				final UserDeviceCreateResponse response = UserDeviceEndpoint.createDevice(pushId, force, restoreMessages);
				errorCode = response.getErrorCode();
				if(errorCode == 0) {
					final int deviceId = response.getDeviceId();
					preferences.setDeviceId(deviceId);

					// fetch the server settings first, then push the local ones
					new UserSettingsTask(UserSettingsTask.SyncAction.GET) {
						@Override
						protected void onPostExecute(Integer result) {
							super.onPostExecute(result);
							UserCreateDeviceTask.this.preferences.pushToServer();
						}
					}.execute();
				}
			}
		}
		catch(Exception e) {
			App.error("Error creating device on server", e);
			// Any exception is logged and turned into -1, so the task reports failure instead of
			// crashing.
			errorCode = -1;
		}

		return errorCode;
	}

	@Override
	protected void onPostExecute(final Integer errorCode) {
		// Only a result of exactly 0 starts the follow-up work.
		if(errorCode != null && errorCode == 0) {
			C2DMRegistration.checkC2dmRegistration();
			SyncService.startSyncs(false, false);
		}
	}
}
