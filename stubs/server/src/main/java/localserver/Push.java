package localserver;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

/**
 * The push channel at ws://host:port/push?server=&deviceId=&authToken=&t=. A connection with an
 * unknown token or a device of another user is closed. Each event goes out as
 * {"event": name, "id": n, "data": "{\"name\": name, ...}"} and (typing aside) stays kept for
 * its device until the device acknowledges it with {"event": name, "id": n}; kept events are
 * sent again when the device connects. A client frame that carries data (event "master") is an
 * event of the client: a TypingEvent is relayed. Pings go to every connection at the set
 * interval.
 */
final class Push extends WebSocketServer {

    private final State state;
    private final AtomicLong ids = new AtomicLong();
    private final Map<Integer, Set<WebSocket>> sockets = new HashMap<>();
    private final Map<Integer, Map<Long, JSONObject>> unacked = new HashMap<>();

    Push(InetSocketAddress address, State state) {
        super(address);
        this.state = state;
        setReuseAddr(true);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        URI uri = URI.create(handshake.getResourceDescriptor());
        Map<String, String> query = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        State.Device device = null;
        synchronized (state) {
            State.User user = state.tokens.get(query.get("authToken"));
            try {
                device = state.devices.get(Integer.parseInt(query.getOrDefault("deviceId", "")));
            } catch (NumberFormatException e) {
                // no device
            }
            if (!"/push".equals(uri.getPath()) || user == null || device == null || device.user != user) {
                device = null;
            }
        }
        if (device == null) {
            State.log("push: refused " + uri.getPath() + " (unknown token or device)");
            conn.close(CloseFrame.POLICY_VALIDATION, "unknown token or device");
            return;
        }
        conn.setAttachment(device.id);
        List<JSONObject> kept;
        synchronized (this) {
            sockets.computeIfAbsent(device.id, d -> new HashSet<>()).add(conn);
            kept = new ArrayList<>(unacked.getOrDefault(device.id, Map.of()).values());
        }
        State.log("push: device " + device.id + " connected");
        for (JSONObject frame : kept) {
            sendFrame(conn, frame);
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Integer device = conn.getAttachment();
        if (device != null) {
            synchronized (this) {
                Set<WebSocket> set = sockets.get(device);
                if (set != null) {
                    set.remove(conn);
                }
            }
            State.log("push: device " + device + " disconnected");
        }
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        Integer device = conn.getAttachment();
        if (device == null) {
            return;
        }
        try {
            JSONObject frame = new JSONObject(text);
            if (frame.has("data")) {
                JSONObject data = new JSONObject(frame.getString("data"));
                if ("TypingEvent".equals(data.optString("name"))) {
                    synchronized (state) {
                        typing(device, State.str(data, "recipient"));
                    }
                }
            } else if (frame.optLong("id") > 0) {
                synchronized (this) {
                    Map<Long, JSONObject> kept = unacked.get(device);
                    if (kept != null) {
                        kept.remove(frame.getLong("id"));
                    }
                }
            }
        } catch (RuntimeException e) {
            State.log("push: bad frame from device " + device + ": " + text);
        }
    }

    /**
     * Relays typing to where the recipient reads it: the members of a group (recipient = the
     * group's address), the user of a number, or, for the echo contact, back to the sender's
     * own devices as the echo typing. The sender is "+" and the typing user's number.
     */
    private void typing(int deviceId, String recipient) {
        State.Device device = state.devices.get(deviceId);
        if (device == null || recipient == null) {
            return;
        }
        String sender = "+" + device.user.msisdn;
        JSONObject event = new JSONObject().put("sender", sender).put("recipient", recipient);
        if (recipient.equals(state.echoAddress)) {
            state.notify(state.deviceIdsOf(device.user), "TypingEvent",
                    new JSONObject().put("sender", recipient).put("recipient", recipient));
        } else if (recipient.matches(java.util.regex.Pattern.quote(state.groupPrefix) + "\\d+")) {
            State.Group group = state.groups.get(Integer.parseInt(recipient.substring(state.groupPrefix.length())));
            if (group != null && group.members.contains(device.user.msisdn)) {
                for (Long member : group.members) {
                    State.User user = state.users.get(member);
                    if (user != null && user != device.user) {
                        state.notify(state.deviceIdsOf(user), "TypingEvent", event);
                    }
                }
            }
        } else {
            State.User user = state.users.get(State.normalize(recipient, device.user.msisdn));
            if (user != null && user != device.user) {
                state.notify(state.deviceIdsOf(user), "TypingEvent", event);
            }
        }
    }

    /**
     * Sends an event to a device's connections and keeps it until acknowledged; a TypingEvent,
     * which is stale a moment later, goes to the open connections only. A sync event
     * (MessagesOutOfSyncEvent, CallsOutOfSyncEvent) that is still unacknowledged is not repeated.
     */
    void send(int device, String name, JSONObject data) {
        JSONObject payload = new JSONObject().put("name", name);
        for (String key : data.keySet()) {
            payload.put(key, data.get(key));
        }
        JSONObject frame = new JSONObject().put("event", name).put("id", ids.incrementAndGet())
                .put("data", payload.toString());
        List<WebSocket> targets;
        synchronized (this) {
            Map<Long, JSONObject> kept = unacked.computeIfAbsent(device, d -> new LinkedHashMap<>());
            if (name.endsWith("OutOfSyncEvent")) {
                for (JSONObject old : kept.values()) {
                    if (name.equals(old.getString("event"))) {
                        return;
                    }
                }
            }
            if (!"TypingEvent".equals(name)) {
                kept.put(frame.getLong("id"), frame);
            }
            targets = new ArrayList<>(sockets.getOrDefault(device, Set.of()));
        }
        for (WebSocket conn : targets) {
            sendFrame(conn, frame);
        }
    }

    /** Sends a ping to every open connection. */
    void ping() {
        List<WebSocket> targets = new ArrayList<>();
        synchronized (this) {
            for (Set<WebSocket> set : sockets.values()) {
                targets.addAll(set);
            }
        }
        JSONObject frame = new JSONObject().put("event", "ping");
        for (WebSocket conn : targets) {
            sendFrame(conn, frame);
        }
    }

    /** Closes a removed device's connections and forgets its events. */
    void drop(int device) {
        Set<WebSocket> set;
        synchronized (this) {
            set = sockets.remove(device);
            unacked.remove(device);
        }
        if (set != null) {
            // closed on a thread of its own: the caller holds the state's monitor
            new Thread(() -> {
                for (WebSocket conn : set) {
                    conn.close(CloseFrame.NORMAL, "device removed");
                }
            }).start();
        }
    }

    private static void sendFrame(WebSocket conn, JSONObject frame) {
        try {
            conn.send(frame.toString());
        } catch (RuntimeException e) {
            // closed meanwhile; the event stays kept for the next connection
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        State.log("push: " + ex);
    }

    @Override
    public void onStart() {
        State.log("push channel listening on ws://" + getAddress().getHostString() + ":" + getPort() + "/push");
    }
}
