package com.zenmevia.android.lib.net.fcm;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.android.lib.dagger.DaggerApp;
import com.zenmevia.android.lib.net.api.UserUpdateDeviceThread;

import org.apache.log4j.Logger;

/**
 * Keeps the FCM registration token in the account preferences and pushes it to the server through
 * a device update.
 */
public class FcmRegistrationService extends FirebaseInstanceIdService {

  private static Logger logger = Logger.getLogger(FcmRegistrationService.class);

  public FcmRegistrationService() {
    DaggerApp.getApplicationGraph().inject(this);
  }

  /**
   * Check registration status and update it if necessary
   */
  public static void checkC2dmRegistration() {
    // Only with cloud services enabled: an id flagged as outdated is read again from Firebase, and
    // storing it clears the flag and pushes it; otherwise an id whose last push failed is pushed.
    AccountPreferences prefs = App.getAccountPreferences();
    if (prefs.useCloudServices()) {
      if (prefs.isC2dmIdOutdated()) {
        String token = FirebaseInstanceId.getInstance(FirebaseApp.getInstance("fcm")).getToken();
        if (token != null) {
          prefs.setC2dmId(token);
        }
      }
      else if (!prefs.isPushC2dmIdSuccessful()) {
        updateRegistrationId();
      }
    }
  }

  /**
   * Starts a device update thread
   */
  public static void updateRegistrationId() {
    // Runs on a new thread each time, so repeated calls can start several updates in parallel.
    new UserUpdateDeviceThread().start();
  }

  @Override
  public void onTokenRefresh() {
    // This reads the token from the FirebaseApp named "fcm", not the default app.
    // FirebaseApp.getInstance throws if no app with that name has been initialized.
    FirebaseApp firebaseApp = FirebaseApp.getInstance("fcm");
    FirebaseInstanceId firebaseInstanceId = FirebaseInstanceId.getInstance(firebaseApp);
    String token = firebaseInstanceId.getToken();

    // A null token leaves the previously stored id unchanged.
    if (token != null) {
      App.getAccountPreferences().setC2dmId(token);
      if (logger.isDebugEnabled()) {
        logger.debug("registered to firebase service: " + token);
      }
    }
  }
}
