package localserver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Everything the server knows, kept in memory only: users, tokens, devices, groups, attachments,
 * pending number verifications, the connector catalogue, the payments started and the settings.
 * Whoever reads or changes any of it holds this object's monitor.
 */
final class State {

    /** Thrown by a path to answer with an error code instead of a result. */
    static final class ApiError extends RuntimeException {
        final int code;

        ApiError(int code) {
            super("error " + code);
            this.code = code;
        }
    }

    static ApiError fail(int code) {
        return new ApiError(code);
    }

    static final class User {
        long msisdn;
        String password;
        final long created = System.currentTimeMillis();
        String signature;
        boolean a2aSendEnabled = true;
        boolean a2aReceiveEnabled = true;
        int smsRouting;
        final Map<Long, Integer> routing = new HashMap<>();
        final Map<Integer, JSONObject> contacts = new LinkedHashMap<>();
        final Map<String, Integer> contactIds = new HashMap<>(); // "deviceId/deviceContactId" -> contactId
        final SyncBook messages = new SyncBook("messageId", "deviceMessageId", new JSONObject()
                .put("address", "").put("message", "").put("incoming", false).put("read", false)
                .put("locked", false).put("status", 0).put("origin", 0).put("dateSent", 0L), "dateStatus");
        final SyncBook calls = new SyncBook("callId", "deviceCallId", new JSONObject()
                .put("address", "").put("dateCall", 0L).put("duration", 0).put("incoming", false)
                .put("read", false).put("status", 0));
        // no subscription until a test sets one through /control/subscription
        int subscriptionProductId;
        int subscriptionStatus = 3;
        long subscriptionPeriodEnd;
        final List<JSONObject> subscriptionLog = new ArrayList<>();
        double credit;
        int freeSms;
        int subscriptionSms;
        JSONArray smsConnectors = new JSONArray();
        // list versions announced at login; a test raises them through /control/config
        int productsVersion = PRODUCTS_VERSION;
        int countriesVersion = COUNTRIES_VERSION;
        final List<JSONObject> crmEvents = new ArrayList<>();
    }

    static final class Device {
        int id;
        User user;
        int os;
        boolean canSendSms;
        boolean canReceiveCall;
        boolean canInitiateCall;
        Integer maxMmsSize;
        String pushRegistrationId;
        boolean syncInitial = true;
        boolean syncUnreliable;
    }

    static final class Group {
        int id;
        String name;
        final Set<Long> members = new LinkedHashSet<>();
    }

    static final class Attachment {
        String key;
        User owner;
        final Set<Long> allowed = new HashSet<>();
        final Map<Integer, Part> parts = new LinkedHashMap<>();
    }

    static final class Part {
        int id;
        int typeId;
        String fileName;
        int fileSize;
        String properties;
        boolean preview;
        boolean uploaded;
        byte[] data;
        byte[] previewData;
    }

    static final class Verification {
        int pin;
        long expires;
        int failures;
        final List<Long> requests = new ArrayList<>();
    }

    /**
     * id, code, currency, dial prefix: the countries this server registers numbers of; the first four
     * have the ids of the country list the app ships, which its products refer to.
     */
    private static final Object[][] COUNTRIES = {
        {1, "US", "USD", 1}, {2, "GB", "GBP", 44}, {3, "DE", "EUR", 49}, {4, "AT", "EUR", 43},
        {5, "CA", "CAD", 1}, {6, "CH", "CHF", 41}, {7, "FR", "EUR", 33}, {8, "IT", "EUR", 39},
        {9, "ES", "EUR", 34}, {10, "NL", "EUR", 31}, {11, "BE", "EUR", 32}, {12, "SE", "SEK", 46},
        {13, "PL", "PLN", 48}, {14, "AU", "AUD", 61}, {15, "IN", "INR", 91}
    };

    /**
     * Versions of the country and product lists, handed out in the login's info field; the app ships
     * version 1 of both, and its product list has no credit products.
     */
    static final int COUNTRIES_VERSION = 1;
    static final int PRODUCTS_VERSION = 2;

    /** The price of each credit product, in the currency of its country. */
    private static final int[] CREDIT_AMOUNTS = {5, 10};

    final String apiKey;
    final String groupPrefix;
    final String echoAddress;
    final String attachmentBaseUrl;
    final int maxGroupUsers;
    final int maxRecipients;
    final long maxAttachmentBytes;
    Push push;

    final SecureRandom random = new SecureRandom();
    /** Signs the upload forms handed out by /attachment/part/add. */
    final byte[] uploadSecret = new byte[20];
    final Map<Long, User> users = new HashMap<>();
    final Map<String, User> tokens = new HashMap<>();
    final Map<Integer, Device> devices = new HashMap<>();
    final Map<Integer, Group> groups = new LinkedHashMap<>();
    final Map<String, Attachment> attachments = new HashMap<>();
    final Map<Long, Verification> verifications = new HashMap<>();
    final Set<String> verificationKeys = new HashSet<>();
    final List<JSONObject> connectors = new ArrayList<>();
    /** The credit payments started, by transaction id: none is ever paid. */
    final Map<Integer, User> transactions = new HashMap<>();
    /** The page /shop/payment/start sends the app to (Pages). */
    String paymentPage;
    int nextDeviceId = 1;
    int nextMessageId = 1;
    int nextCallId = 1;
    int nextContactId = 1;
    int nextGroupId = 1;
    int nextPartId = 1;
    int nextTransactionId = 1;
    /** Ids 0 to 4 are the app's own routes (SIM, cloud, friends, MMS, second SIM), not catalogue entries. */
    int nextConnectorId = 5;

    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

    State(String apiKey, String groupPrefix, String echoAddress, String attachmentBaseUrl,
            int maxGroupUsers, int maxRecipients, long maxAttachmentBytes) {
        this.apiKey = apiKey;
        this.groupPrefix = groupPrefix;
        this.echoAddress = echoAddress;
        this.attachmentBaseUrl = attachmentBaseUrl;
        this.maxGroupUsers = maxGroupUsers;
        this.maxRecipients = maxRecipients;
        this.maxAttachmentBytes = maxAttachmentBytes;
        random.nextBytes(uploadSecret);
    }

    static void log(String text) {
        System.out.println(new java.util.Date() + "  " + text);
    }

    /** Random lowercase hex of the given number of bytes (tokens, keys). */
    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    /** The country of a number by its longest matching dial prefix, or null. */
    static JSONObject country(long msisdn) {
        String digits = String.valueOf(msisdn);
        JSONObject best = null;
        for (JSONObject country : countryList()) {
            String prefix = String.valueOf(country.getInt("dialPrefix"));
            if (digits.startsWith(prefix)
                    && (best == null || prefix.length() > String.valueOf(best.getInt("dialPrefix")).length())) {
                best = country;
            }
        }
        return best;
    }

    /** Registration modes 1 (SMS to the phone) and 2 (call): both hand the PIN to the log. */
    static List<JSONObject> countryList() {
        List<JSONObject> list = new ArrayList<>();
        for (Object[] c : COUNTRIES) {
            list.add(new JSONObject().put("id", c[0]).put("code", c[1]).put("currency", c[2])
                    .put("dialPrefix", c[3]).put("loginEnabled", true).put("smsEnabled", true)
                    .put("registrationMode", 1 | 2).put("registrationFreeSms", 0));
        }
        return list;
    }

    /**
     * The subscription the app ships (ids 1 to 4, countries 1 to 4) and, for every country, credit
     * products (ids from 5 on) that /shop/payment/start offers to pay by card.
     */
    static List<JSONObject> productList() {
        List<JSONObject> list = new ArrayList<>();
        for (int country = 1; country <= 4; country++) {
            list.add(new JSONObject().put("id", country).put("countryId", country).put("type", "subscription")
                    .put("code", "premium_monthly").put("name", "Premium (1 month)").put("available", true)
                    .put("price", country == 2 ? 2.49 : 2.99).put("subscriptionLength", 1));
        }
        for (Object[] c : COUNTRIES) {
            for (int amount : CREDIT_AMOUNTS) {
                list.add(new JSONObject().put("id", list.size() + 1).put("countryId", c[0]).put("type", "credit")
                        .put("code", "credit_" + amount).put("name", "Credit " + amount + " " + c[2])
                        .put("available", true).put("price", amount).put("subscriptionLength", 0));
            }
        }
        return list;
    }

    /** A number this server takes: 7 to 15 digits with a known country prefix; else 500. */
    static void checkMsisdn(long msisdn) {
        int length = String.valueOf(msisdn).length();
        if (msisdn <= 0 || length < 7 || length > 15 || country(msisdn) == null) {
            throw fail(500);
        }
    }

    /**
     * An address book number in international digits: "+43 664 1" and "0043 664 1" give 436641,
     * a national "0664 1" takes the owner's dial prefix. Returns 0 when no digits are left.
     */
    static long normalize(String number, long ownerMsisdn) {
        if (number == null) {
            return 0;
        }
        String trimmed = number.trim();
        String digits = trimmed.replaceAll("\\D", "");
        if (digits.isEmpty()) {
            return 0;
        }
        if (!trimmed.startsWith("+")) {
            JSONObject own = country(ownerMsisdn);
            String prefix = own == null ? "" : String.valueOf(own.getInt("dialPrefix"));
            if (digits.startsWith("00")) {
                digits = digits.substring(2);
            } else if (digits.startsWith("0")) {
                digits = prefix + digits.substring(1);
            } else if (!(digits.startsWith(prefix) && digits.length() >= 11)) {
                digits = prefix + digits;
            }
        }
        try {
            return Long.parseLong(digits);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    Device device(User user, int deviceId) {
        Device device = devices.get(deviceId);
        if (device == null || device.user != user) {
            throw fail(105);
        }
        return device;
    }

    List<Device> devicesOf(User user) {
        List<Device> list = new ArrayList<>();
        for (Device device : devices.values()) {
            if (device.user == user) {
                list.add(device);
            }
        }
        return list;
    }

    List<Integer> deviceIdsOf(User user) {
        List<Integer> ids = new ArrayList<>();
        for (Device device : devicesOf(user)) {
            ids.add(device.id);
        }
        return ids;
    }

    /** Sends a push event to each device given by id. */
    void notify(Collection<Integer> deviceIds, String name, JSONObject data) {
        for (Integer id : deviceIds) {
            Device device = devices.get(id);
            if (device != null) {
                push.send(device.id, name, data == null ? new JSONObject() : data);
            }
        }
    }

    /** Drops a device: its sync queues, its push connections and events. */
    void removeDevice(Device device) {
        devices.remove(device.id);
        device.user.messages.forget(device.id);
        device.user.calls.forget(device.id);
        push.drop(device.id);
    }

    /** Runs the task at the given time under this object's monitor. */
    void schedule(long at, Runnable task) {
        timer.schedule(() -> {
            synchronized (State.this) {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    log("scheduled task failed: " + e);
                }
            }
        }, Math.max(0, at - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
    }

    static String str(JSONObject json, String key) {
        return json.has(key) && !json.isNull(key) ? String.valueOf(json.get(key)) : null;
    }

    static long[] longs(JSONObject json, String key) {
        JSONArray array = json.optJSONArray(key);
        long[] values = new long[array == null ? 0 : array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.getLong(i);
        }
        return values;
    }
}
