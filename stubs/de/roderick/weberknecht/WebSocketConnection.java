// Replacement for the weberknecht websocket library (no registry serves it): a websocket client backed by Java-WebSocket.
package de.roderick.weberknecht;

import java.io.IOException;
import java.net.URI;

import org.apache.log4j.Logger;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * Hands the events of a Java-WebSocket client on to the event handler. connect() blocks until the
 * handshake is done; onClose is reported only for a connection that was open.
 */
public class WebSocketConnection implements WebSocket {

    private static Logger logger = Logger.getLogger(WebSocketConnection.class);

    private final URI url;
    private WebSocketEventHandler eventHandler;
    private WebSocketClient client;
    private volatile boolean opened = false;

    public WebSocketConnection(URI url) {
        this.url = url;
    }

    @Override
    public void setEventHandler(WebSocketEventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    @Override
    public void connect() throws IOException {
        client = new WebSocketClient(url) {

            @Override
            public void onOpen(ServerHandshake handshake) {
                opened = true;
                if (eventHandler != null) {
                    eventHandler.onOpen();
                }
            }

            @Override
            public void onMessage(String message) {
                if (eventHandler != null) {
                    eventHandler.onMessage(new WebSocketMessage(message));
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                if (opened) {
                    opened = false;
                    if (eventHandler != null) {
                        eventHandler.onClose();
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                logger.debug("websocket error: " + e.getMessage());
            }
        };
        try {
            if (!client.connectBlocking()) {
                throw new IOException("unable to connect to websocket " + url.getHost());
            }
        }
        catch (InterruptedException e) {
            client.close();
            throw new IOException("interrupted while connecting", e);
        }
    }

    @Override
    public void send(String text) throws IOException {
        if (client == null || !client.isOpen()) {
            throw new IOException("websocket is not open");
        }
        client.send(text);
    }

    @Override
    public void close() throws IOException {
        if (client != null) {
            try {
                client.closeBlocking();
            }
            catch (InterruptedException e) {
                throw new IOException("interrupted while closing", e);
            }
        }
    }
}
