/*
 * Builds device create and update requests from the caller's arguments plus flags read from the
 * app's account preferences, then sends each through Api.request. Both calls report call-log
 * support as canReceiveCall, set canInitiateCall to false, and report an MMS size limit.
 * createDevice also always declares SMS sending, os 6, the force flag and the message history
 * limit.
 */
package com.zenmevia.android.lib.net.api;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.api.domain.userDevice.UserDeviceCreateRequest;
import com.zenmevia.api.domain.userDevice.UserDeviceCreateResponse;
import com.zenmevia.api.domain.userDevice.UserDeviceUpdateRequest;
import com.zenmevia.api.domain.userDevice.UserDeviceUpdateResponse;

public class UserDeviceEndpoint {

    public static UserDeviceCreateResponse createDevice(String pushRegistrationId, boolean force, int messageHistoryLimit) {
        AccountPreferences preferences = App.getAccountPreferences();
        UserDeviceCreateRequest request = new UserDeviceCreateRequest();
        request.setCanSendSms(true);
        request.setForce(force);
        request.setOs(6);
        request.setPushRegistrationId(pushRegistrationId);
        request.setCanReceiveCall(preferences.isCallLogEnabled());
        request.setCanInitiateCall(false);
        // The MMS max size is sent only when MMS sending is enabled; with MMS disabled, 0 is sent
        // even if a limit is stored.
        request.setMaxMmsSize(preferences.isMmsSendingEnabled() ? preferences.getMmsMaxMessageSize() : 0);
        request.setMessageHistoryLimit(messageHistoryLimit);

        return Api.request("/user/device/create", request, UserDeviceCreateResponse.class);
    }

    public static UserDeviceUpdateResponse updateDevice(int deviceId, String pushRegistrationId) {
        AccountPreferences preferences = App.getAccountPreferences();
        UserDeviceUpdateRequest request = new UserDeviceUpdateRequest();
        request.setDeviceId(deviceId);
        request.setPushRegistrationId(pushRegistrationId);
        request.setCanReceiveCall(preferences.isCallLogEnabled());
        request.setCanInitiateCall(false);
        request.setMaxMmsSize(preferences.isMmsSendingEnabled() ? preferences.getMmsMaxMessageSize() : 0);

        return Api.request("/user/device/update", request, UserDeviceUpdateResponse.class);
    }
}
