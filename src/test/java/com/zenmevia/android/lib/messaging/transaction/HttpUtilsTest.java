/*
 * Tests HttpUtils.httpConnection against a local HttpServer that plays the MMS proxy. The handler
 * records the request line, the Content-Type and the body, then answers with the configured status
 * and a fixed two-byte body. One test checks that a POST goes through the proxy with the full MMSC
 * URL and the MMS content type, and that the answer's body is returned. The other checks that an
 * error status surfaces as an IOException after the request was made.
 */
package com.zenmevia.android.lib.messaging.transaction;

import com.zenmevia.android.testing.AppTestBase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class HttpUtilsTest extends AppTestBase {

  private static final byte[] SEND_CONF = { (byte) 0x8c, (byte) 0x81 };

  private HttpServer proxy;
  /**
   * Set by the server's handler thread; the test reads it only after the call has returned.
   */
  private String requestLine;
  private String contentType;
  private byte[] requestBody;
  /**
   * Defaults to 200; a test changes it before making its call.
   */
  private int status = 200;

  @Before
  public void startProxy() throws IOException {
    // This machine's port stands in for the carrier's MMS proxy; the MMSC host is never resolved.
    proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    proxy.createContext("/", exchange -> {
      // Through a proxy the request URI is the absolute URL, so the MMSC host appears in the
      // recorded line.
      requestLine = exchange.getRequestMethod() + " " + exchange.getRequestURI();
      contentType = exchange.getRequestHeaders().getFirst("Content-Type");
      requestBody = readAll(exchange.getRequestBody());
      // The length is fixed, and the same body is sent even with an error status.
      exchange.sendResponseHeaders(status, SEND_CONF.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(SEND_CONF);
      }
    });
    // With no executor set, requests are handled on the server's own thread.
    proxy.start();
  }

  @After
  public void stopProxy() {
    // A delay of 0 stops the server at once, and the next test starts a fresh one.
    proxy.stop(0);
  }

  /**
   * Reads to end of stream in 256-byte chunks; an empty body gives an empty array.
   */
  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[256];
    int count;
    while ((count = in.read(buffer)) != -1) {
      out.write(buffer, 0, count);
    }
    return out.toByteArray();
  }

  @Test
  public void postsThePduToTheMmscThroughTheProxyAndReturnsTheAnswer() throws IOException {
    byte[] sendReq = { (byte) 0x8c, (byte) 0x80, 0x01, 0x02 };

    // 1L, true, the loopback host and the server's port send the call through the local proxy.
    byte[] response = HttpUtils.httpConnection(RuntimeEnvironment.getApplication(), 1L,
        "http://mmsc.invalid/mms", sendReq, HttpUtils.HTTP_POST_METHOD, true, "127.0.0.1",
        proxy.getAddress().getPort());

    assertEquals("POST http://mmsc.invalid/mms", requestLine);
    assertEquals("application/vnd.wap.mms-message", contentType);
    assertArrayEquals(sendReq, requestBody);
    assertArrayEquals(SEND_CONF, response);
  }

  @Test
  public void anMmscErrorIsAnIoExceptionSoTheTransactionIsRetried() {
    status = 503;
    try {
      HttpUtils.httpConnection(RuntimeEnvironment.getApplication(), 1L,
          "http://mmsc.invalid/mms?id=1", null, HttpUtils.HTTP_GET_METHOD, true, "127.0.0.1",
          proxy.getAddress().getPort());
      // Reached only when the call returned normally.
      fail("no IOException for HTTP 503");
    } catch (IOException e) {
      // The request must have reached the proxy before the error was thrown.
      assertEquals("GET http://mmsc.invalid/mms?id=1", requestLine);
    }
  }
}
