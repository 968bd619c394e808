/*
 * Checks that a login reports newer country and product list versions, and that the app then
 * fetches and replaces its shipped lists. The control call raises this user's country list version
 * before any request, so the first request's login sees it.
 */
package com.zenmevia.android.lib.i18n;

import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.PushHelper;
import com.zenmevia.android.testing.ScreenHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenmevia.android.lib.net.api.UserEndpoint;

import org.json.JSONObject;
import org.junit.Test;

public class ConfigUpdateTest extends AppTestBase {

  @Test
  public void newerListsTheLoginAnnouncesAreFetched() throws Exception {
    // signInNewUser returns the number that the control call targets.
    long msisdn = ScreenHelper.signInNewUser();
    // the server's product list is newer than the shipped one for every user; its country list for this one
    PushHelper.control("/control/config", new JSONObject().put("msisdn", msisdn).put("countriesVersion", 2));
    // Before the update, the shipped list has no entry for IN.
    assertNull(ConfigCountries.getInstance().getCountry("IN"));
    // Country id 4 is checked because the final assertion shows that AT keeps id 4 in the server's
    // list too.
    assertTrue(ConfigProducts.getInstance().getProductsByCountryType(4, "credit").isEmpty());

    // the first request of the signed-in user logs in, and the login's info names the versions
    assertEquals(0, UserEndpoint.getBalance().getErrorCode());
    // the server's lists replace the shipped ones: more countries, credit products (Austria's too)
    ScreenHelper.idleUntil(() -> ConfigCountries.getInstance().getCountry("IN") != null
        && !ConfigProducts.getInstance().getProductsByCountryType(4, "credit").isEmpty());
    // products refer to countries by id: the server's list keeps the shipped list's ids
    assertEquals(4, ConfigCountries.getInstance().getCountry("AT").getId());
  }
}
