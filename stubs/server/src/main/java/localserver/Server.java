// A stand-in for the service the app talks to: its JSON paths over HTTP POST and its websocket push channel, with real state kept in memory.
package localserver;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

/**
 * Starts the server on this machine. Settings are system properties (-Dname=value) or arguments
 * name=value: http.port (8787: /api/..., /a/..., /s3, /control/..., /faq, /files/..., /pay), push.port (8788:
 * ws://localhost:PORT/push), host (localhost), api.key (the app's R.string.api_key),
 * group.prefix and echo.address (the app's R.string.group_prefix and echo_contact_address),
 * ping.seconds (30), group.max.users (50), sms.max.recipients (10), attachment.max.bytes
 * (10485760).
 */
public class Server {

    private static String setting(String name, String otherwise) {
        return System.getProperty(name, otherwise);
    }

    public static void main(String[] args) throws Exception {
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq > 0) {
                System.setProperty(arg.substring(0, eq), arg.substring(eq + 1));
            }
        }
        String host = setting("host", "localhost");
        int httpPort = Integer.parseInt(setting("http.port", "8787"));
        int pushPort = Integer.parseInt(setting("push.port", "8788"));

        State state = new State(setting("api.key", "local-api-key"), setting("group.prefix", "group"),
                setting("echo.address", "0"), "http://" + host + ":" + httpPort + "/a/",
                Integer.parseInt(setting("group.max.users", "50")),
                Integer.parseInt(setting("sms.max.recipients", "10")),
                Long.parseLong(setting("attachment.max.bytes", "10485760")));

        Push push = new Push(new InetSocketAddress(host, pushPort), state);
        state.push = push;
        state.paymentPage = "http://" + host + ":" + httpPort + "/pay";
        push.start();
        long ping = Long.parseLong(setting("ping.seconds", "30"));
        Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(push::ping, ping, ping, TimeUnit.SECONDS);

        HttpServer http = HttpServer.create(new InetSocketAddress(host, httpPort), 0);
        http.createContext("/api/", new Api(state));
        Files files = new Files(state);
        http.createContext("/a/", files);
        http.createContext("/s3", files);
        http.createContext("/control/", new Control(state));
        Pages pages = new Pages();
        http.createContext("/faq", pages);
        http.createContext("/files/", pages);
        http.createContext("/pay", pages);
        http.setExecutor(Executors.newFixedThreadPool(8));
        http.start();
        State.log("api at http://" + host + ":" + httpPort + "/api, attachments at http://" + host + ":" + httpPort
                + "/a/, api key \"" + state.apiKey + "\"");
        Thread.currentThread().join();
    }
}
