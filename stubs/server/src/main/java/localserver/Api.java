package localserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON paths under /api: POST bodies (gzip or deflate when Content-Encoding says so) with
 * the apiKey setting in "apiKey" (a wrong key is answered with HTTP 403), and for an AuthRequest
 * a known "authToken" (else errorCode 100). Each answer is HTTP 200 with a JSON object holding
 * "errorCode" (0 when the path did its work). An unknown path gets HTTP 404.
 */
final class Api implements HttpHandler {

    interface Path {
        JSONObject handle(JSONObject request, State.User user);
    }

    private static final class Route {
        final boolean auth;
        final Path path;

        Route(boolean auth, Path path) {
            this.auth = auth;
            this.path = path;
        }
    }

    private final State state;
    private final Map<String, Route> routes = new HashMap<>();

    Api(State state) {
        this.state = state;
        new AccountPaths(state).register(this);
        new SyncPaths(state).register(this);
    }

    /** Adds a path; auth marks the paths whose request is an AuthRequest. */
    void route(String path, boolean auth, Path handler) {
        routes.put(path, new Route(auth, handler));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring("/api".length());
            Route route = routes.get(path);
            if (!"POST".equals(exchange.getRequestMethod()) || route == null) {
                State.log(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + ": no such path");
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            JSONObject request;
            try {
                request = new JSONObject(new String(body(exchange), StandardCharsets.UTF_8));
            } catch (JSONException | IOException e) {
                State.log(path + ": unreadable body (" + e.getMessage() + ")");
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            if (!state.apiKey.equals(State.str(request, "apiKey"))) {
                State.log(path + ": refused, apiKey does not match the api.key setting");
                exchange.sendResponseHeaders(403, -1);
                return;
            }
            JSONObject response;
            synchronized (state) {
                try {
                    State.User user = null;
                    if (route.auth) {
                        user = state.tokens.get(State.str(request, "authToken"));
                        if (user == null) {
                            throw State.fail(100);
                        }
                    }
                    response = route.path.handle(request, user);
                    if (response == null) {
                        response = new JSONObject();
                    }
                    response.put("errorCode", 0);
                } catch (State.ApiError e) {
                    response = new JSONObject().put("errorCode", e.code);
                }
            }
            State.log(path + " -> " + response.getInt("errorCode"));
            byte[] out = response.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
        } catch (RuntimeException e) {
            State.log("failed: " + exchange.getRequestURI().getPath());
            e.printStackTrace(System.out);
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private static byte[] body(HttpExchange exchange) throws IOException {
        String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(encoding)) {
            in = new GZIPInputStream(in);
        } else if ("deflate".equalsIgnoreCase(encoding)) {
            in = new InflaterInputStream(in);
        }
        return readAll(in);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
