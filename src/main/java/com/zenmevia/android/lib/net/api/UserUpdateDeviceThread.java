/*
 * Sends the stored device id and push id to the server on a background thread, then records in
 * preferences whether another update is still needed. The flag is written once at the end of run,
 * so it stays set after an exception, a rejected update or a missing device id.
 */
package com.zenmevia.android.lib.net.api;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.android.lib.dagger.DaggerApp;
import com.zenmevia.android.lib.manager.SyncManager;
import com.zenmevia.android.lib.net.socket.SocketConnectionService;

import org.apache.log4j.Logger;

public class UserUpdateDeviceThread extends Thread
{
	private static Logger logger = Logger.getLogger(UserUpdateDeviceThread.class);
	private AccountPreferences preferences;
	
	public UserUpdateDeviceThread()
	{
		this.preferences = App.getAccountPreferences();
	}
	
	@Override
	public void run()
	{
		// stays set unless the server accepted the update
		boolean needsUpdate = true;
		try
		{
			final int deviceId = this.preferences.getDeviceId();
			if (deviceId > 0)
			{
				if (logger.isDebugEnabled())
					logger.debug("updating device on server: " + deviceId);
				
				final String pushId = this.preferences.getC2dmId();
				final int errorCode = UserDeviceEndpoint.updateDevice(deviceId, pushId).getErrorCode();
				
				if (errorCode == 0)
				{
					SocketConnectionService.stop();
					
					// The push-id success flag is set only when a non-null push id was sent with
					// the update.
					if (pushId != null)
					{
						this.preferences.setPushC2dmIdSuccessful(true);
					}
					needsUpdate = false;
				}
				
				// This reads the flag before run overwrites it, so it reflects the value stored
				// before this attempt, even when the update just succeeded.
				if (this.preferences.deviceNeedsUpdate())
				{
					DaggerApp.getApplicationGraph().get(SyncManager.class).startCallSync();
				}
				
				if (logger.isDebugEnabled())
					logger.debug("result: " + errorCode);
			}
		}
		catch (Exception e)
		{
			logger.error("Error updating device on server", e);
		}
		
		this.preferences.setDeviceNeedsUpdate(needsUpdate);
	}
}
