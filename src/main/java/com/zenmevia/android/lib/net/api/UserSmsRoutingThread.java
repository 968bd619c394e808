/*
 * Syncs the SMS routing of one phone number with the server on its own thread. The constructor
 * normalizes the number for the API. run then performs either a GET, which stores a saved carrier
 * locally and updates the number's a2a availability in FriendsCache, or a SET, which submits the
 * locally stored carrier. A static monitor makes all instances run one at a time. The resulting
 * error code (-1 for missing credentials, no stored carrier or an exception) goes to the optional
 * callback on this worker thread.
 */
package com.zenmevia.android.lib.net.api;

import android.content.Context;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.contact.FriendsCache;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.util.RoutingUtil;
import com.zenmevia.api.domain.user.UserGetSmsRoutingResponse;
import com.zenmevia.api.domain.user.UserSetSmsRoutingRequest;
import com.zenmevia.api.domain.user.UserSetSmsRoutingResponse;

import org.apache.log4j.Logger;

public class UserSmsRoutingThread extends Thread {

    private static Logger logger = Logger.getLogger(UserSmsRoutingThread.class);
    /**
     * The monitor is static, so routing syncs for different numbers also wait on one another.
     */
    private static final Object lockObject = new Object();
    private SyncAction action;
    private long msisdn;
    private SmsRoutingCallback callback;

    public UserSmsRoutingThread(SyncAction action, String msisdnString) {
        // With no callback registered, the result is only written to the debug log.
        this(action, msisdnString, null);
    }

    public UserSmsRoutingThread(SyncAction action, String msisdnString, SmsRoutingCallback callback) {
        this.action = action;
        this.msisdn = I18n.normalizeMsisdnApi(msisdnString);
        this.callback = callback;
    }

    private int getRouting() {
        UserGetSmsRoutingResponse response = UserSmsRoutingEndpoint.getRouting(msisdn);
        int result = response.getErrorCode();
        boolean saved = response.getSaved();
        if (result == 0) {
            int carrierId = response.getSmsRouting();
            // The carrier is persisted only when the server marks the routing as saved, but friend
            // availability is updated on every successful GET.
            if (saved) {
                Context context = App.getContext();
                // The long API form is converted by I18n.normalizeMsisdn into the form that
                // RoutingUtil and FriendsCache take.
                RoutingUtil.saveCarrier(context, I18n.normalizeMsisdn(msisdn), carrierId, false);
            }
            FriendsCache.setFriendAvailable(I18n.normalizeMsisdn(msisdn), response.getA2aAvailable());
        }
        return result;
    }

    private void returnErrorCode(int errorCode) {
        if (callback != null) {
            callback.onFinished(errorCode);
        }
    }

    private int setRouting() {
        try {
            int carrier = RoutingUtil.getStoredCarrier(App.getContext(), I18n.normalizeMsisdn(msisdn));
            // A stored carrier of -1 skips the request entirely, so the caller sees the same -1 as
            // for a failed call.
            if (carrier != -1) {
                UserSetSmsRoutingRequest request = new UserSetSmsRoutingRequest();
                request.setMsisdn(msisdn);
                request.setSmsRouting(carrier);
                UserSetSmsRoutingResponse response = UserSmsRoutingEndpoint.setRouting(request);
                return response.getErrorCode();
            } else {
                // nothing to submit
                return -1;
            }
        } catch (Exception e) {
            logger.error("Error retrieving routing from server", e);
            return -1;
        }
    }

    @Override
    public void run() {
        synchronized (lockObject) {
            try {
                if (logger.isDebugEnabled()) {
                    logger.debug("performing " + action.name());
                }
                int result = -1;
                if (App.getApiAuthHandler().hasCredentials()) {
                    if (action == SyncAction.GET) {
                        result = getRouting();
                    } else if (action == SyncAction.SET) {
                        result = setRouting();
                    }
                    if (logger.isDebugEnabled()) {
                        logger.debug("result: " + result);
                    }
                }
                // The callback runs inside the synchronized block on this worker thread, so a slow
                // callback holds up other routing threads.
                returnErrorCode(result);
            } catch (Exception e) {
                logger.error("Error syncing routing with server (" + action.name() + ") for msisdn "
                        + msisdn, e);
                returnErrorCode(-1);
            }
        }
    }

    public enum SyncAction {
        GET,
        SET
    }

    public interface SmsRoutingCallback {

        public void onFinished(int errorCode);

    }

}
