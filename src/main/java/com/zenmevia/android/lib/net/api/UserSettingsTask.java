/*
 * Syncs the user's settings with the server in either direction on a background thread. A GET
 * copies the server signature into account preferences, and a PUSH sends the local signature with
 * both a2a flags set to true. A static lock makes runs take turns across all instances. A
 * requested GET becomes a PUSH when the preferences show that the last push failed, and
 * onPostExecute records the result of each push.
 */
package com.zenmevia.android.lib.net.api;

import android.os.AsyncTask;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.api.domain.user.UserGetSettingResponse;
import com.zenmevia.api.domain.user.UserSetSettingRequest;
import com.zenmevia.api.domain.user.UserSetSettingResponse;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public class UserSettingsTask extends AsyncTask<Void, Void, Integer> {

    private static Logger logger = Logger.getLogger(UserSettingsTask.class);
    /**
     * The lock is static, so it is shared by every instance, and tasks on parallel executors still
     * run one at a time.
     */
    private static final Lock LOCK = new ReentrantLock();
    private SyncAction action;
    private AccountPreferences preferences;

    public UserSettingsTask(SyncAction action) {
        this.action = action;
        this.preferences = App.getAccountPreferences();
    }

    private int getSettings() {
        UserGetSettingResponse response = UserSettingEndpoint.getSettings();
        int result = response.getErrorCode();
        // Only a zero error code stores the signature; any other code leaves the preferences
        // unchanged and is returned as is.
        if (result == 0) {
            String signature = response.getSignature();
            preferences.setSignature(signature, false);
        }
        return result;
    }

    private int pushSettings() {
        try {
            UserSetSettingRequest request = new UserSetSettingRequest();
            request.setSignature(preferences.getSignature());
            request.setA2aSendEnabled(true);
            request.setA2aReceiveEnabled(true);
            UserSetSettingResponse response = UserSettingEndpoint.setSettings(request);
            return response.getErrorCode();
        } catch (Exception e) {
            logger.error("Error retrieving settings from server", e);
            return -1;
        }
    }

    @Override
    protected Integer doInBackground(Void... params) {
        try {
            // The lock is taken before any work, and the finally block releases it on every return
            // and exception path.
            LOCK.lock();
            if (logger.isDebugEnabled()) {
                logger.debug("performing " + action.name());
            }
            // With no credentials, neither request is sent and -1 is returned.
            int result = -1;
            if (App.getApiAuthHandler().hasCredentials()) {
                // if last PUSH was not successful, always PUSH update
                if (action == SyncAction.GET && !preferences.isLastPushSuccessful()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("last PUSH was not successful, so PUSH instead of GET");
                    }
                    // Changing the field also makes onPostExecute record this push result, so a
                    // GET that follows a failed push ends by storing the new push outcome.
                    action = SyncAction.PUSH;
                }
                if (action == SyncAction.GET) {
                    result = getSettings();
                } else if (action == SyncAction.PUSH) {
                    result = pushSettings();
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("result: " + result);
                }
            }
            return result;
        } catch (Exception e) {
            logger.error("Error syncing settings with server (" + action.name() + ")", e);
            return -1;
        } finally {
            LOCK.unlock();
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (action == SyncAction.PUSH) {
            // Every push result is recorded; a failed one marks the last push as unsuccessful,
            // so a later GET turns into a PUSH.
            preferences.setPushResult(result);
        }
    }

    public enum SyncAction {
        GET,
        PUSH
    }
}
