// Replacement for the weberknecht websocket library (no registry serves it): one received text frame.
package de.roderick.weberknecht;

public class WebSocketMessage {

    private final String text;

    public WebSocketMessage(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
