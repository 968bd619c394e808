// Replacement for the weberknecht websocket library (no registry serves it): the connection type the program holds.
package de.roderick.weberknecht;

import java.io.IOException;

public interface WebSocket {

    void setEventHandler(WebSocketEventHandler eventHandler);

    /**
     * Returns once the connection is open; throws when it cannot be opened.
     */
    void connect() throws IOException;

    void send(String text) throws IOException;

    void close() throws IOException;
}
