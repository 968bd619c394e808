/*
 * Event with no fields of its own; only its type distinguishes it.
 */
package com.zenmevia.android.lib.net.socket.event;

public class DevicePushErrorEvent extends Event {

}
