/*
 * Extends MessageSyncEntry with the loaded SmsMmsMessage; the field stays null until setMessage is
 * called.
 */
package com.zenmevia.android.lib.messaging;

/**
 * A sync entry that also carries the stored message it refers to, once that has been loaded.
 */
public class MessageSyncEntryMessage extends MessageSyncEntry
{
	private SmsMmsMessage message;

	public void setMessage(SmsMmsMessage message) {
		this.message = message;
	}
}
