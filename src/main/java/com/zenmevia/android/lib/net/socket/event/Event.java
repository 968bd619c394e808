package com.zenmevia.android.lib.net.socket.event;

/**
 * Base of the event beans that JSONUnmarshaller fills from the data of a socket event.
 */
public class Event {
}
