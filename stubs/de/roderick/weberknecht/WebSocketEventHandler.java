// Replacement for the weberknecht websocket library (no registry serves it): receives the events of a connection.
package de.roderick.weberknecht;

public interface WebSocketEventHandler {

    void onOpen();

    void onMessage(WebSocketMessage message);

    /**
     * Called when an open connection ends, whichever side closed it.
     */
    void onClose();
}
