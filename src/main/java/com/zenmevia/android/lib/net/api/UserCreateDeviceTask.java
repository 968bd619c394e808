/*
 * Registers this device with the server on a background thread and, on success, stores the
 * returned device id, then chains a settings fetch and a sync start. doInBackground reads the push
 * registration id from account preferences and calls UserDeviceEndpoint.createDevice. It returns
 * the server error code, or -1 when there are no credentials or an exception is thrown. A zero
 * result makes onPostExecute, on the UI thread, check push registration and start syncs through
 * SyncManager if the required permissions are granted.
 */
package com.zenmevia.android.lib.net.api;

import android.content.Context;
import android.os.AsyncTask;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.android.lib.dagger.DaggerApp;
import com.zenmevia.android.lib.manager.SyncManager;
import com.zenmevia.android.lib.net.fcm.FcmRegistrationService;
import com.zenmevia.android.lib.util.PermissionUtil;
import com.zenmevia.api.domain.userDevice.UserDeviceCreateResponse;

import org.apache.log4j.Logger;

public class UserCreateDeviceTask extends AsyncTask<Void, Void, Integer> {

    private static Logger logger = Logger.getLogger(UserCreateDeviceTask.class);

    private Context context;
    private AccountPreferences preferences;
    private boolean force;
    private boolean restoreMessages;

    public UserCreateDeviceTask(Context context, boolean force, boolean restoreMessages) {
        preferences = App.getAccountPreferences();
        this.context = context;
        this.force = force;
        this.restoreMessages = restoreMessages;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("creating device on server");
            }
            int result = -1;
            if (App.getApiAuthHandler().hasCredentials()) {
                String c2dmId = preferences.getC2dmId();
                // A history limit is read from resources only when messages are being restored;
                // otherwise -1 is sent.
                int limit = restoreMessages ? context.getResources().getInteger(R.integer.sync_message_history_limit) : -1;
                UserDeviceCreateResponse response = UserDeviceEndpoint.createDevice(c2dmId, force, limit);
                result = response.getErrorCode();
                // Only a zero error code stores the id and clears the needs-update flag; any other
                // code leaves the preferences untouched.
                if (result == 0) {
                    int deviceId = response.getDeviceId();
                    if (logger.isDebugEnabled()) {
                        logger.debug("got deviceId: " + deviceId);
                    }
                    preferences.setDeviceId(deviceId);
                    preferences.setDeviceNeedsUpdate(false);

                    // The settings GET runs as its own AsyncTask. Once it finishes, the local
                    // preferences are pushed back to the server whatever the GET result was.
                    UserSettingsTask settingsTask = new UserSettingsTask(UserSettingsTask.SyncAction.GET) {
                        @Override
                        protected void onPostExecute(Integer result) {
                            super.onPostExecute(result);
                            preferences.pushToServer();
                        }
                    };
                    settingsTask.execute();
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("result: " + result);
                }
            }
            return result;
        } catch (Exception e) {
            logger.error("Error creating device on server", e);
            return -1;
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (result != null && result == 0) {
            FcmRegistrationService.checkC2dmRegistration();

            if (PermissionUtil.checkRequiredPermissions(context, false)) {
                DaggerApp.getApplicationGraph().get(SyncManager.class).startSyncs(false, false);
            }
        }
    }
}
