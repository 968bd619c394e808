/*
 * Makes sure the stub server answers on HTTP_PORT before tests talk to it, and reads verification
 * PINs back from it. ensureStarted launches the jar only when nothing listens on the port yet,
 * then polls the port until it accepts connections; pin queries the server's control path over
 * plain HTTP.
 */
package com.zenmevia.android.testing;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Starts stubs/server (built into stubs/server/target/server.jar by the test build) once per test
 * run, on the ports the app's api_url and sse_url name, unless one already listens there.
 */
public final class LocalServer {

  public static final int HTTP_PORT = 8787;

  /**
   * Set only when this class launched the server; a server already listening is left alone.
   */
  private static Process process;

  private LocalServer() {
  }

  public static synchronized void ensureStarted() throws IOException, InterruptedException {
    if (listening()) {
      return;
    }
    File jar = new File("stubs/server/target/server.jar");
    process = new ProcessBuilder("java", "-jar", jar.getPath())
        .redirectErrorStream(true)
        .redirectOutput(new File("target/server.log"))
        .start();
    // Stops the launched server when the test JVM exits.
    Runtime.getRuntime().addShutdownHook(new Thread(() -> process.destroy()));
    // Polls up to 300 times at 100 ms, about 30 seconds; if the port is still closed by then, the
    // method returns without error.
    for (int i = 0; i < 300 && !listening(); i++) {
      if (!process.isAlive()) {
        throw new IOException("stubs/server stopped; see target/server.log");
      }
      Thread.sleep(100);
    }
  }

  /** The verification PIN the server issued for a number (its tester path). */
  public static String pin(String msisdn) throws IOException {
    HttpURLConnection connection = (HttpURLConnection)
        new URL("http://localhost:" + HTTP_PORT + "/control/pin?msisdn=" + msisdn).openConnection();
    try (InputStream in = connection.getInputStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
    }
  }

  private static boolean listening() {
    try (Socket socket = new Socket("localhost", HTTP_PORT)) {
      return true;
    } catch (IOException e) {
      return false;
    }
  }
}
