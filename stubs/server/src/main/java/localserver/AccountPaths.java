package localserver;

import static localserver.State.fail;
import static localserver.State.str;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The account paths: login, registration, number verification, devices, settings, routing,
 * subscription, balance, configuration, shop, connectors, CRM, feedback, pro check and the
 * external (Google) account paths.
 */
final class AccountPaths {

    private static final long PIN_VALID_MS = 10 * 60 * 1000L;
    private static final int PIN_REQUESTS_PER_HOUR = 5;
    private static final int PIN_TRIES = 5;
    /** The one payment method of a credit product: a card, entered on the payment page. */
    private static final JSONObject CARD = new JSONObject().put("id", 1).put("name", "Card").put("interactive", true);

    private final State state;

    AccountPaths(State state) {
        this.state = state;
    }

    void register(Api api) {
        api.route("/user/login", false, this::login);
        api.route("/user/create", false, this::create);
        api.route("/user/delete", true, this::delete);
        api.route("/user/password/change", true, (request, user) -> {
            user.password = password(request);
            return null;
        });
        api.route("/user/msisdn/verify", true, this::changeMsisdn);
        api.route("/user/balance/get", true, (request, user) -> new JSONObject().put("credit", user.credit)
                .put("freeSms", user.freeSms).put("subscriptionSms", user.subscriptionSms));
        api.route("/user/device/create", true, this::createDevice);
        api.route("/user/device/update", true, this::updateDevice);
        api.route("/user/setting/get", true, (request, user) -> new JSONObject().put("signature", user.signature)
                .put("a2aSendEnabled", user.a2aSendEnabled).put("a2aReceiveEnabled", user.a2aReceiveEnabled)
                .put("smsRouting", user.smsRouting));
        api.route("/user/setting/set", true, (request, user) -> {
            user.signature = str(request, "signature");
            user.a2aSendEnabled = request.optBoolean("a2aSendEnabled");
            user.a2aReceiveEnabled = request.optBoolean("a2aReceiveEnabled");
            user.smsRouting = request.optInt("smsRouting");
            return null;
        });
        api.route("/user/smsrouting/get", true, this::getRouting);
        api.route("/user/smsrouting/set", true, (request, user) -> {
            user.routing.put(request.optLong("msisdn"), request.optInt("smsRouting"));
            return null;
        });
        api.route("/user/subscription/get", true, this::getSubscription);
        api.route("/user/subscription/activate", true, this::activateSubscription);
        api.route("/user/subscription/deactivate", true, (request, user) -> {
            // 0 active, 1 active and renewed by the store: both can be cancelled (2 runs to its end)
            if (subscriptionStatus(user) != 0 && subscriptionStatus(user) != 1) {
                throw fail(306);
            }
            user.subscriptionStatus = 2;
            return null;
        });
        api.route("/user/subscription/log", true, (request, user) -> {
            user.subscriptionLog.add(request);
            return null;
        });

        api.route("/msisdn/verify", false, (request, user) -> sendPin(request, false));
        api.route("/msisdn/verify/call", false, (request, user) -> sendPin(request, true));
        api.route("/msisdn/verify/status", false, (request, user) -> {
            State.Verification verification = state.verifications.get(request.optLong("msisdn"));
            boolean open = verification != null && verification.pin != 0
                    && verification.expires > System.currentTimeMillis();
            // 0 = pending (no SMS leaves this server), 3 = expired
            return new JSONObject().put("status", open ? 0 : 3);
        });
        api.route("/msisdn/check/pin", false, (request, user) -> {
            checkPin(request.optLong("msisdn"), request.optInt("pin"), false);
            return null;
        });
        api.route("/msisdn/create/key", false, (request, user) -> {
            String key = state.randomHex(3).toUpperCase();
            state.verificationKeys.add(key);
            State.log("verification key " + key + " (provider " + str(request, "provider")
                    + "): no SMS reaches this server, so it stays unconfirmed");
            return new JSONObject().put("key", key);
        });
        api.route("/msisdn/check/key", false, (request, user) -> {
            // 403 = no SMS with this key has arrived (none can arrive here); 400 = unknown key
            throw fail(state.verificationKeys.contains(str(request, "key")) ? 403 : 400);
        });

        Api.Path google = (request, user) -> {
            State.log("external account: a Google token can't be checked by this server");
            throw fail(1100);
        };
        api.route("/external/account/login", false, google);
        api.route("/external/account/create", false, google);
        api.route("/external/account/disconnect", false, google);
        api.route("/external/account/connect", true, google);

        api.route("/config/countries/get", false, (request, user) -> new JSONObject()
                .put("countries", new JSONArray(State.countryList())));
        // credit is paid by card on a page of this server, which takes no payment: every purchase
        // ends unpaid, and nothing changes a user's credit; no tokens
        api.route("/config/products/get", true, (request, user) -> new JSONObject()
                .put("products", new JSONArray(State.productList())));
        api.route("/shop/payment/methods/get", true, (request, user) -> new JSONObject().put("paymentMethods",
                creditProduct(request.optInt("productId")) == null ? new JSONArray() : new JSONArray().put(CARD)));
        api.route("/shop/payment/start", true, this::startPayment);
        api.route("/shop/payment/check", true, (request, user) -> {
            int transactionId = request.optInt("transactionId");
            // 306: no such transaction of the user's
            if (state.transactions.get(transactionId) != user) {
                throw fail(306);
            }
            // the app asks once its browser is closed: unpaid, the payment failed (an answer without
            // error would keep it waiting for the payment, or send it back to the page)
            State.log("payment " + transactionId + " of +" + user.msisdn + " checked: unpaid");
            throw fail(305);
        });
        api.route("/shop/token/redeem", true, (request, user) -> {
            throw fail(310);
        });

        api.route("/sms/connector/connectors/get", true, (request, user) -> {
            JSONArray list = new JSONArray();
            for (JSONObject connector : state.connectors) {
                if (connector.optInt("os") == request.optInt("os")) {
                    list.put(connector);
                }
            }
            return new JSONObject().put("connectors", list);
        });
        api.route("/sms/connector/create", true, this::createConnector);
        api.route("/user/sms/connector/connectors/set", true, (request, user) -> {
            user.smsConnectors = request.optJSONArray("connectors") == null ? new JSONArray()
                    : request.getJSONArray("connectors");
            return null;
        });

        api.route("/crm/message/viewed", true, (request, user) -> {
            user.crmEvents.add(request.put("event", "viewed"));
            return null;
        });
        api.route("/crm/message/clicked", true, (request, user) -> {
            user.crmEvents.add(request.put("event", "clicked"));
            return null;
        });
        api.route("/feedback/send", false, (request, user) -> {
            State.log("feedback [" + str(request, "category") + "]: " + str(request, "message"));
            return null;
        });
        // nothing on this server makes a pro user
        api.route("/pro/user/check", false, (request, user) -> new JSONObject().put("proUser", false));
    }

    /** Password null is a probe: 107 for an unknown number, 101 for a known one. */
    private JSONObject login(JSONObject request, State.User none) {
        long msisdn = request.optLong("msisdn");
        State.User user = state.users.get(msisdn);
        if (user == null) {
            throw fail(107);
        }
        String password = str(request, "password");
        if (password == null || !password.equals(user.password)) {
            throw fail(101);
        }
        String token = state.randomHex(16);
        state.tokens.put(token, user);
        JSONObject country = State.country(msisdn);
        return new JSONObject().put("authToken", token)
                .put("info", "1|" + user.productsVersion + "|" + user.countriesVersion)
                .put("countryCode", country.getString("code")).put("currencyCode", country.getString("currency"))
                .put("dialPrefix", country.getInt("dialPrefix")).put("dateVerified", user.created);
    }

    /**
     * Creates an account, or sets a new password on an existing one (lost password). Pin 0 is a
     * number the device verified itself, which only a new account may use (103 otherwise); any
     * other pin must be the one this server issued for the number.
     */
    private JSONObject create(JSONObject request, State.User none) {
        long msisdn = request.optLong("msisdn");
        State.checkMsisdn(msisdn);
        String password = password(request);
        int pin = request.optInt("msisdnVerifyPin");
        State.User user = state.users.get(msisdn);
        if (user != null && pin == 0) {
            throw fail(103);
        }
        if (pin != 0) {
            checkPin(msisdn, pin, true);
        }
        if (user != null) {
            user.password = password;
            State.log("password of +" + msisdn + " set anew");
            return null;
        }
        user = new State.User();
        user.msisdn = msisdn;
        user.password = password;
        state.users.put(msisdn, user);
        State.log("user +" + msisdn + " created");
        for (State.User other : state.users.values()) {
            if (other != user && SyncPaths.hasContact(other, msisdn)) {
                state.notify(state.deviceIdsOf(other), "NewFriendEvent", new JSONObject().put("msisdn", msisdn));
            }
        }
        return null;
    }

    private JSONObject delete(JSONObject request, State.User user) {
        state.tokens.values().removeIf(owner -> owner == user);
        for (State.Device device : state.devicesOf(user)) {
            state.removeDevice(device);
        }
        for (Iterator<State.Group> groups = state.groups.values().iterator(); groups.hasNext();) {
            State.Group group = groups.next();
            group.members.remove(user.msisdn);
            if (group.members.isEmpty()) {
                groups.remove();
            }
        }
        state.users.remove(user.msisdn);
        State.log("user +" + user.msisdn + " deleted");
        return null;
    }

    /** Moves the account to a verified number; 103 when the number has an account of its own. */
    private JSONObject changeMsisdn(JSONObject request, State.User user) {
        long msisdn = request.optLong("msisdn");
        State.checkMsisdn(msisdn);
        if (msisdn == user.msisdn) {
            return null;
        }
        if (state.users.containsKey(msisdn)) {
            throw fail(103);
        }
        int pin = request.optInt("msisdnVerifyPin");
        if (pin != 0) {
            checkPin(msisdn, pin, true);
        }
        state.users.remove(user.msisdn);
        for (State.Group group : state.groups.values()) {
            if (group.members.remove(user.msisdn)) {
                group.members.add(msisdn);
            }
        }
        State.log("user +" + user.msisdn + " moved to +" + msisdn);
        user.msisdn = msisdn;
        state.users.put(msisdn, user);
        return null;
    }

    /**
     * A user has one device that sends SMS (the phone): another one replaces it only with force,
     * else 106. A history limit above 0 queues that many of the newest messages for the device.
     */
    private JSONObject createDevice(JSONObject request, State.User user) {
        boolean canSendSms = request.optBoolean("canSendSms");
        if (canSendSms) {
            for (State.Device old : state.devicesOf(user)) {
                if (old.canSendSms) {
                    if (!request.optBoolean("force")) {
                        throw fail(106);
                    }
                    state.removeDevice(old);
                    State.log("device " + old.id + " of +" + user.msisdn + " replaced");
                }
            }
        }
        State.Device device = new State.Device();
        device.id = state.nextDeviceId++;
        device.user = user;
        device.os = request.optInt("os");
        device.canSendSms = canSendSms;
        updateDevice(device, request);
        state.devices.put(device.id, device);
        int limit = request.optInt("messageHistoryLimit");
        if (limit > 0) {
            user.messages.restore(device.id, limit);
        }
        State.log("device " + device.id + " created for +" + user.msisdn);
        return new JSONObject().put("deviceId", device.id);
    }

    private JSONObject updateDevice(JSONObject request, State.User user) {
        updateDevice(state.device(user, request.optInt("deviceId")), request);
        return null;
    }

    private static void updateDevice(State.Device device, JSONObject request) {
        device.pushRegistrationId = str(request, "pushRegistrationId");
        device.canReceiveCall = request.optBoolean("canReceiveCall");
        device.canInitiateCall = request.optBoolean("canInitiateCall");
        device.maxMmsSize = request.has("maxMmsSize") ? request.getInt("maxMmsSize") : null;
    }

    /**
     * The saved routing of a number when there is one (and it is preferred), else friends (2)
     * when the number is a user who takes app messages, else the user's default routing.
     */
    private JSONObject getRouting(JSONObject request, State.User user) {
        long msisdn = request.optLong("msisdn");
        State.User other = state.users.get(msisdn);
        boolean a2aAvailable = other != null && other != user && other.a2aReceiveEnabled;
        Integer saved = user.routing.get(msisdn);
        int routing;
        if (saved != null && request.optBoolean("preferSaved")) {
            routing = saved;
        } else if (a2aAvailable && user.a2aSendEnabled) {
            routing = 2;
        } else {
            routing = saved != null ? saved : user.smsRouting;
        }
        return new JSONObject().put("smsRouting", routing).put("saved", saved != null)
                .put("a2aAvailable", a2aAvailable);
    }

    /** The status set for the user (3 = expired when none), 3 as well once the period is over. */
    private static int subscriptionStatus(State.User user) {
        if (user.subscriptionPeriodEnd > 0 && user.subscriptionPeriodEnd < System.currentTimeMillis()) {
            return 3;
        }
        return user.subscriptionStatus;
    }

    private JSONObject getSubscription(JSONObject request, State.User user) {
        JSONObject response = new JSONObject().put("productId", user.subscriptionProductId)
                .put("status", subscriptionStatus(user));
        if (user.subscriptionPeriodEnd > 0) {
            response.put("periodEnd", user.subscriptionPeriodEnd);
        }
        return response;
    }

    /** 110 while a subscription is active; a store purchase can't be checked here: 306. */
    private JSONObject activateSubscription(JSONObject request, State.User user) {
        if (subscriptionStatus(user) != 3) {
            throw fail(110);
        }
        State.log("subscription purchase of +" + user.msisdn + " (product " + request.optInt("productId")
                + ") refused: this server can't check store purchases");
        throw fail(306);
    }

    /**
     * A new transaction, unpaid, whose redirectUrl is this server's payment page; 306 for a product
     * that is not credit, 302 for a method other than the card.
     */
    private JSONObject startPayment(JSONObject request, State.User user) {
        JSONObject product = creditProduct(request.optInt("productId"));
        if (product == null) {
            throw fail(306);
        }
        if (request.optInt("paymentMethodId") != CARD.getInt("id")) {
            throw fail(302);
        }
        int transactionId = state.nextTransactionId++;
        state.transactions.put(transactionId, user);
        State.log("payment " + transactionId + " of +" + user.msisdn + " for " + product.getString("name")
                + " started: this server takes no payment");
        return new JSONObject().put("payed", false).put("transactionId", transactionId)
                .put("redirectUrl", state.paymentPage + "?transaction=" + transactionId);
    }

    private static JSONObject creditProduct(int productId) {
        for (JSONObject product : State.productList()) {
            if (product.getInt("id") == productId && product.getString("type").equals("credit")) {
                return product;
            }
        }
        return null;
    }

    /**
     * Issues a 4-digit PIN for the number (SMS or call) and writes it to the log, where a local
     * tester reads it: this server sends neither. A PIN stays valid 10 minutes; a new SMS while
     * one is valid gets 401, a call tells the valid one again; more than 5 requests an hour: 98.
     */
    private JSONObject sendPin(JSONObject request, boolean call) {
        long msisdn = request.optLong("msisdn");
        State.checkMsisdn(msisdn);
        long now = System.currentTimeMillis();
        State.Verification verification = state.verifications.computeIfAbsent(msisdn, m -> new State.Verification());
        verification.requests.removeIf(time -> time < now - 3600 * 1000L);
        if (verification.requests.size() >= PIN_REQUESTS_PER_HOUR) {
            throw fail(98);
        }
        verification.requests.add(now);
        boolean valid = verification.pin != 0 && verification.expires > now;
        if (valid && !call) {
            State.log("verification PIN for +" + msisdn + " is still valid: " + verification.pin);
            throw fail(401);
        }
        if (!valid) {
            verification.pin = 1000 + state.random.nextInt(9000);
            verification.expires = now + PIN_VALID_MS;
            verification.failures = 0;
        }
        State.log("verification PIN for +" + msisdn + " (" + (call ? "call" : "SMS")
                + ", not sent by this server): " + verification.pin);
        return call ? null : new JSONObject().put("flashSms", request.optBoolean("flashSms"));
    }

    /**
     * 400 for no valid PIN or a wrong one, 404 once 5 wrong tries were made on the PIN. A used
     * PIN (account creation, number change) is gone afterwards.
     */
    private void checkPin(long msisdn, int pin, boolean use) {
        State.Verification verification = state.verifications.get(msisdn);
        if (verification == null || verification.pin == 0 || verification.expires < System.currentTimeMillis()) {
            throw fail(400);
        }
        if (verification.failures >= PIN_TRIES) {
            throw fail(404);
        }
        if (verification.pin != pin) {
            verification.failures++;
            throw fail(verification.failures >= PIN_TRIES ? 404 : 400);
        }
        if (use) {
            verification.pin = 0;
        }
    }

    /** A password of at least 4 characters, else 102. */
    private static String password(JSONObject request) {
        String password = str(request, "password");
        if (password == null || password.length() < 4) {
            throw fail(102);
        }
        return password;
    }

    /** A connector already in the catalogue (same package, sub-connector and os) is returned as is. */
    private JSONObject createConnector(JSONObject request, State.User user) {
        for (JSONObject connector : state.connectors) {
            if (connector.optString("packageName").equals(request.optString("packageName"))
                    && connector.optString("subConnectorId").equals(request.optString("subConnectorId"))
                    && connector.optInt("os") == request.optInt("os")) {
                return new JSONObject().put("smsConnector", connector);
            }
        }
        JSONObject connector = new JSONObject().put("smsConnectorId", state.nextConnectorId++)
                .put("name", str(request, "name")).put("packageName", str(request, "packageName"))
                .put("subConnectorId", str(request, "subConnectorId")).put("maxLength", request.optInt("maxLength"))
                .put("maxRecipients", request.optInt("maxRecipients")).put("encodings", request.optInt("encodings"))
                .put("recipientRegex", str(request, "recipientRegex")).put("os", request.optInt("os"))
                .put("color", 0).put("popular", false);
        state.connectors.add(connector);
        return new JSONObject().put("smsConnector", connector);
    }
}
