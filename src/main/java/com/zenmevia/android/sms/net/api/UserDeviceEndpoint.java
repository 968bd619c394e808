/*
 * Static wrappers that create and update this device's server record. createDevice sends fixed
 * capability and OS values together with the push registration id and an optional message-history
 * limit. updateDevice replaces the push id of an existing device id.
 */
package com.zenmevia.android.sms.net.api;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.R;
import com.zenmevia.api.domain.userDevice.UserDeviceCreateRequest;
import com.zenmevia.api.domain.userDevice.UserDeviceCreateResponse;
import com.zenmevia.api.domain.userDevice.UserDeviceUpdateRequest;
import com.zenmevia.api.domain.userDevice.UserDeviceUpdateResponse;

public class UserDeviceEndpoint {
	/**
	 * OS code sent when a device is created.
	 */
	public static final int DEVICE_OS_ANDROID = 6;
	public static final boolean DEVICE_CAN_SEND_SMS = true;

	public static UserDeviceCreateResponse createDevice(final String c2dmId, boolean force, boolean restoreMessages) {
		// When restoreMessages is false the limit stays 0; otherwise it is the
		// sync_message_history_limit integer read from resources.
		int restoreMessageHistoryLimit = 0;
		if(restoreMessages) {
			restoreMessageHistoryLimit = App.getContext().getResources().getInteger(R.integer.sync_message_history_limit);
		}
		final UserDeviceCreateRequest request = new UserDeviceCreateRequest();
		request.setCanSendSms(DEVICE_CAN_SEND_SMS);
		// force is forwarded unchanged, and the server decides how it applies.
		request.setForce(force);
		request.setOs(DEVICE_OS_ANDROID);
		request.setPushRegistrationId(c2dmId);
		request.setMessageHistoryLimit(restoreMessageHistoryLimit);

		return Api.request("/user/device/create", request, UserDeviceCreateResponse.class);
	}

	/**
	 * Updates the push registration id stored for an existing device id.
	 */
	public static UserDeviceUpdateResponse updateDevice(final int deviceId, final String c2dmId) {
		final UserDeviceUpdateRequest request = new UserDeviceUpdateRequest();
		request.setDeviceId(deviceId);
		request.setPushRegistrationId(c2dmId);
		return Api.request("/user/device/update", request, UserDeviceUpdateResponse.class);
	}
}
