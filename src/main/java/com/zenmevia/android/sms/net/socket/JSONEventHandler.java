/*
 * Handles one JSON event from the socket by replying with an acknowledgement and then broadcasting
 * the event inside the app. Subclasses supply send, which writes the reply, and its boolean result
 * travels into the broadcast as the acknowledged extra. Events without a data object holding a
 * name are acknowledged but never broadcast.
 */
package com.zenmevia.android.sms.net.socket;

import android.content.Intent;

import com.zenmevia.android.sms.App;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JSONEventHandler {
    public static final String EVENT_TAG = "event";
    public static final String EVENT_ID_TAG = "id";
    private static final String DATA_TAG = "data";
    private static final String NAME_TAG = "name";

    public static final String SOCKET_EVENT_RECEIVED = "com.zenmevia.android.sms.SOCKET_EVENT_RECEIVED";
    public static final String SOCKET_EVENT_RECEIVED_EXTRA_ID = "event_id";
    public static final String SOCKET_EVENT_RECEIVED_EXTRA_DATA = "event_data";
    public static final String SOCKET_EVENT_RECEIVED_EXTRA_ACKNOWLEDGED = "event_acknowledged";

    /**
     * If any required field is missing or malformed, the JSONException is swallowed, so the event
     * is dropped without a reply or a broadcast.
     */
    public void handleEvent(JSONObject obj) {
        try {
            String event = obj.getString(EVENT_TAG);
            JSONObject data = null;
            if (obj.has(DATA_TAG)) {
                // The data field is read as a string and then parsed, so the sender must send the
                // data as JSON encoded inside a string.
                String dataString = obj.getString(DATA_TAG);
                data = new JSONObject(dataString);
            }
            // An id of -1 means no id was given.
            long id = -1;
            if (obj.has(EVENT_ID_TAG)) {
                id = obj.getLong(EVENT_ID_TAG);
            }

            // For example, {"event":"sms","id":5,"data":"{\"name\":\"x\"}"} gives the reply
            // {"event":"sms","id":5}.
            JSONObject response = new JSONObject();
            response.put(EVENT_TAG, event);
            // Ids of zero or below are left out of the reply.
            if (id > 0) {
                response.put(EVENT_ID_TAG, id);
            }
            boolean acknowledged = send(response);
            
            broadcastEvent(event, id, data, acknowledged);
        } catch (JSONException e) {
        }
    }
    
    /**
     * The data's name becomes the intent category, so receivers filter on the name. Setting the
     * package keeps the broadcast within this app.
     */
    private void broadcastEvent(String event, long id, JSONObject data, boolean acknowledged) {
        if (data != null && data.has(NAME_TAG)) {
            String name = null;
            try {
                name = data.getString(NAME_TAG);
            } catch (JSONException e) {}

            Intent intent = new Intent(SOCKET_EVENT_RECEIVED);
            intent.addCategory(name);
            intent.putExtra(SOCKET_EVENT_RECEIVED_EXTRA_ID, id);
            intent.putExtra(SOCKET_EVENT_RECEIVED_EXTRA_DATA, data.toString());
            intent.putExtra(SOCKET_EVENT_RECEIVED_EXTRA_ACKNOWLEDGED, acknowledged);
            intent.setPackage(App.getContext().getPackageName());
            App.getContext().sendBroadcast(intent);
        }
    }

    public abstract boolean send(JSONObject obj);
}
