package com.zenmevia.android.lib.i18n;

import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.PushHelper;
import com.zenmevia.android.testing.ScreenHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.zenmevia.android.lib.net.api.UserEndpoint;

import org.json.JSONObject;
import org.junit.Test;

public class ConfigUpdateTest extends AppTestBase {

  @Test
  public void newerListsTheLoginAnnouncesAreFetched() throws Exception {
    long msisdn = ScreenHelper.signInNewUser();
    PushHelper.control("/control/config", new JSONObject().put("msisdn", msisdn).put("productsVersion", 2)
        .put("countriesVersion", 2));
    assertNull(ConfigCountries.getInstance().getCountry("IN"));
    assertNotNull(ConfigProducts.getInstance().getProductById(1));

    // the first request of the signed-in user logs in, and the login's info names the versions
    assertEquals(0, UserEndpoint.getBalance().getErrorCode());
    // the server's lists replace the shipped ones: more countries, an empty shop
    ScreenHelper.idleUntil(() -> ConfigCountries.getInstance().getCountry("IN") != null
        && ConfigProducts.getInstance().getProductById(1) == null);
  }
}
