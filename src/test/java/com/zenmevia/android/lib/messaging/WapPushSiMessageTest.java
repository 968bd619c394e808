/*
 * Tests WapPushSiMessage.getFromIntent, which reads a service indication push from an intent's
 * "data" byte array. A well-formed push yields its URL and its text, and a missing extra yields
 * null. A push cut short right after a token still yields a message without throwing.
 */
package com.zenmevia.android.lib.messaging;

import com.zenmevia.android.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class WapPushSiMessageTest extends AppTestBase {

  /**
   * Builds a minimal encoded push around href and text. The buffer holds both strings plus the ten
   * fixed bytes written below, so both strings must be plain ASCII to be copied byte for byte; for
   * "example.org/mms" (15) and "New picture" (11) that makes 36 bytes.
   */
  private static byte[] siPush(int hrefToken, String href, String text) {
    byte[] url = href.getBytes(StandardCharsets.US_ASCII);
    byte[] content = text.getBytes(StandardCharsets.US_ASCII);
    byte[] data = new byte[url.length + content.length + 10];
    int i = 0;
    data[i++] = 0x45; // <si> with content
    data[i++] = (byte) 0xc6; // <indication> with attributes and content
    data[i++] = (byte) hrefToken;
    data[i++] = 0x03;
    System.arraycopy(url, 0, data, i, url.length);
    i += url.length;
    data[i++] = 0x00;
    data[i++] = 0x01; // end of attributes
    data[i++] = 0x03;
    System.arraycopy(content, 0, data, i, content.length);
    i += content.length;
    data[i++] = 0x00;
    data[i++] = 0x01; // </indication>
    // The last byte lands at data.length - 1, so the array is filled exactly.
    data[i] = 0x01; // </si>
    return data;
  }

  @Test
  public void readsUrlWithItsPrefixAndTheText() {
    Intent intent = new Intent().putExtra("data", siPush(0x0E, "example.org/mms", "New picture"));

    WapPushSiMessage message = WapPushSiMessage.getFromIntent(intent);

    // The href carried only "example.org/mms"; the scheme in the result comes from the token
    // passed as hrefToken.
    assertEquals("https://example.org/mms", message.getUrl());
    assertEquals("New picture", message.getContent());
  }

  @Test
  public void pushWithoutDataGivesNoMessage() {
    assertNull(WapPushSiMessage.getFromIntent(new Intent()));
  }

  @Test
  public void aPushCutOffAfterAnUrlTokenIsReadWithoutFailing() {
    // Only four bytes, ending right after a token, so the reader runs out of data partway through
    // an attribute.
    byte[] data = {0x45, (byte) 0xc6, 0x0C, 0x0C};

    assertNotNull(WapPushSiMessage.getFromIntent(new Intent().putExtra("data", data)));
  }
}
