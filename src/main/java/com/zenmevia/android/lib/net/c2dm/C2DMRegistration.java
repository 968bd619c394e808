/*
 * Keeps the device's push registration id current and reported. An outdated id triggers a new
 * cloud messaging registration, while a current id whose report has not succeeded is sent again
 * through UserUpdateDeviceThread; nothing happens when cloud services are off.
 */
package com.zenmevia.android.lib.net.c2dm;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.android.lib.net.api.UserUpdateDeviceThread;

import org.apache.log4j.Logger;

public class C2DMRegistration
{

  private static Logger logger = Logger.getLogger(C2DMRegistration.class);

  public static void checkC2dmRegistration()
  {
    AccountPreferences accountPreferences = App.getAccountPreferences();

    if (accountPreferences.useCloudServices())
    {
      // An outdated id takes precedence; the report retry is only reached when the id is current.
      if ( accountPreferences.isC2dmIdOutdated() )
      {
        register();
      }
      else if ( !accountPreferences.isPushC2dmIdSuccessful() )
      {
        updateRegistrationId();
      }
    }
  }

  private static void register()
  {
    final Runnable runnable = new Runnable()
      {
        public void run()
        {
          try
          {
            Context context = App.getContext();

            String registrationId = GoogleCloudMessaging.getInstance(context).register(context.getString(R.string.c2dm_sender_id));

            // Only a successful registration reaches this store; on failure the warning below is
            // logged and the stored id is left unchanged.
            App.getAccountPreferences().setC2dmId(registrationId);

            if ( logger.isDebugEnabled() )
              logger.debug("registered to gcm service: " + registrationId);
          }
          catch (Exception e)
          {
            logger.warn("google cloud messaging register failed: ", e);
          }
        }
      };

    // registration blocks, so it must not run on the main thread
    if ( Looper.myLooper() == Looper.getMainLooper() )
      new Thread(runnable).start();
    else
      runnable.run();
  }

  public static void updateRegistrationId()
  {
    new UserUpdateDeviceThread().start();
  }

}
