/*
 * Tests CompatPduPersister.getAddresses, which gathers the addresses of an MMS PDU, with this
 * phone's number set in the shadow TelephonyManager. For a received message it lists the sender
 * first, then the to and cc recipients, leaving out this phone's number and the repeated sender.
 * For a sent message it lists the to and bcc recipients only, without the from value.
 */
package com.zenmevia.android.lib.messaging.transaction;

import com.zenmevia.android.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.RetrieveConf;
import com.google.android.mms.pdu.SendReq;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CompatPduPersisterTest extends AppTestBase {

  private static final String MY_NUMBER = "+436641234567";

  private CompatPduPersister persister;

  @Before
  public void setUp() {
    Application application = RuntimeEnvironment.getApplication();
    // Granted so that reading the line number is permitted.
    shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_SMS);
    shadowOf((TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE))
        .setLine1Number(MY_NUMBER);
    // Obtained only after the line number is set.
    persister = CompatPduPersister.getPduPersister(application);
  }

  @Test
  public void receivedGroupMessageListsTheSenderFirstAndLeavesOutThisPhone() throws Exception {
    RetrieveConf retrieveConf = new RetrieveConf();
    retrieveConf.setFrom(new EncodedStringValue("+436601111111"));
    retrieveConf.addTo(new EncodedStringValue(MY_NUMBER));
    retrieveConf.addTo(new EncodedStringValue("+436602222222"));
    retrieveConf.addCc(new EncodedStringValue("+436603333333"));
    // The sender appears again as a cc recipient, yet the expected list holds it once.
    retrieveConf.addCc(new EncodedStringValue("+436601111111"));

    assertEquals(Arrays.asList("+436601111111", "+436602222222", "+436603333333"),
        persister.getAddresses(retrieveConf, true));
  }

  @Test
  public void sentMessageListsItsRecipientsOnly() {
    SendReq sendReq = new SendReq();
    // The from value is a token string, and the expected list leaves it out.
    sendReq.setFrom(new EncodedStringValue("insert-address-token"));
    sendReq.addTo(new EncodedStringValue("+436602222222"));
    sendReq.addBcc(new EncodedStringValue("+436604444444"));

    assertEquals(Arrays.asList("+436602222222", "+436604444444"), persister.getAddresses(sendReq, true));
  }
}
