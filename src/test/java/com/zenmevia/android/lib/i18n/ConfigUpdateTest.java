package com.zenmevia.android.lib.i18n;

import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.LocalServer;
import com.zenmevia.android.testing.ScreenHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import com.zenmevia.android.lib.net.api.UserEndpoint;

import org.junit.Test;

public class ConfigUpdateTest extends AppTestBase {

  @Test
  public void newerListsTheLoginAnnouncesAreFetched() throws Exception {
    long msisdn = ScreenHelper.signInNewUser();
    HttpURLConnection connection = (HttpURLConnection)
        new URL("http://localhost:" + LocalServer.HTTP_PORT + "/control/config").openConnection();
    connection.setDoOutput(true);
    try (OutputStream out = connection.getOutputStream()) {
      out.write(("{\"msisdn\":" + msisdn + ",\"productsVersion\":2,\"countriesVersion\":2}").getBytes(StandardCharsets.UTF_8));
    }
    assertEquals(200, connection.getResponseCode());
    assertNull(ConfigCountries.getInstance().getCountry("IN"));
    assertNotNull(ConfigProducts.getInstance().getProductById(1));

    // the first request of the signed-in user logs in, and the login's info names the versions
    assertEquals(0, UserEndpoint.getBalance().getErrorCode());
    // the server's lists replace the shipped ones: more countries, an empty shop
    ScreenHelper.idleUntil(() -> ConfigCountries.getInstance().getCountry("IN") != null
        && ConfigProducts.getInstance().getProductById(1) == null);
  }
}
