package com.zenmevia.android.lib.net.socket.event;

/**
 * Event telling that the user's subscription changed; it carries no data.
 */
public class SubscriptionChangedEvent extends Event {
}
