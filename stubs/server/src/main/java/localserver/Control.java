package localserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;

/**
 * The server's own state for a local tester or a test, not for the app:
 * GET /control/pin?msisdn=DIGITS answers {"msisdn", "pin"} with the valid verification PIN
 * (the one the log shows); POST /control/subscription {"msisdn", "productId", "status",
 * "periodEnd"} sets a user's subscription (status 0 = active) and pushes SubscriptionChangedEvent.
 * Unknown numbers get HTTP 404.
 */
final class Control implements HttpHandler {

    private final State state;

    Control(State state) {
        this.state = state;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            JSONObject answer = null;
            synchronized (state) {
                if (path.equals("/control/pin")) {
                    String query = String.valueOf(exchange.getRequestURI().getQuery());
                    long msisdn = Long.parseLong(query.replaceAll("^.*msisdn=\\+?(\\d+).*$", "$1"));
                    State.Verification verification = state.verifications.get(msisdn);
                    if (verification != null && verification.pin != 0
                            && verification.expires > System.currentTimeMillis()) {
                        answer = new JSONObject().put("msisdn", msisdn).put("pin", verification.pin);
                    }
                } else if (path.equals("/control/subscription") && "POST".equals(exchange.getRequestMethod())) {
                    JSONObject request = new JSONObject(
                            new String(Api.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
                    State.User user = state.users.get(request.optLong("msisdn"));
                    if (user != null) {
                        user.subscriptionProductId = request.optInt("productId");
                        user.subscriptionStatus = request.optInt("status", 3);
                        user.subscriptionPeriodEnd = request.optLong("periodEnd");
                        state.notify(state.deviceIdsOf(user), "SubscriptionChangedEvent", null);
                        State.log("subscription of +" + user.msisdn + " set by control: " + request);
                        answer = new JSONObject().put("errorCode", 0);
                    }
                } else if (path.equals("/control/config") && "POST".equals(exchange.getRequestMethod())) {
                    JSONObject request = new JSONObject(
                            new String(Api.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
                    State.User user = state.users.get(request.optLong("msisdn"));
                    if (user != null) {
                        user.productsVersion = request.optInt("productsVersion", user.productsVersion);
                        user.countriesVersion = request.optInt("countriesVersion", user.countriesVersion);
                        answer = new JSONObject().put("errorCode", 0);
                    }
                }
            }
            if (answer == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
        } catch (RuntimeException e) {
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }
}
