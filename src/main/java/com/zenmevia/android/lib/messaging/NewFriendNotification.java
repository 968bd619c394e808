/*
 * Shows a silent notification that a contact has become a friend. Tapping it opens the compose
 * screen addressed to that contact's number.
 */
package com.zenmevia.android.lib.messaging;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;

import androidx.core.app.NotificationCompat;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.ComposeMessageActivity;
import com.zenmevia.android.lib.contact.Contact;

public class NewFriendNotification
{
	/**
	 * A fixed id, so each new friend notification replaces the one shown before instead of
	 * stacking.
	 */
	private static final int NEW_FRIEND_NOTIFICATION_ID = 7611;
	
	public static void showNotification(Context context, Contact contact)
	{
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		CharSequence title = format(context.getText(R.string.new_friend_title), contact);
		CharSequence text = format(context.getText(R.string.new_friend_text), contact);
		// A SENDTO intent with a tel: URI, pinned to ComposeMessageActivity with setClass, so only
		// the app's own compose screen handles it.
		Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("tel:"+contact.getNumber()));
		i.setClass(context, ComposeMessageActivity.class);
		
		// Null sound, null vibration and defaults of 0 make the notification silent. Auto-cancel
		// removes it once it is tapped.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "other-default")
			.setAutoCancel(true)
			.setSmallIcon(R.drawable.ic_notify_a2a)
			.setSound(null)
			.setVibrate(null)
			.setDefaults(0)
			.setWhen(System.currentTimeMillis())
			.setTicker(context.getString(R.string.new_friend_ticker_text))
			.setContentTitle(title)
			.setContentText(text)
			.setContentIntent(PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_IMMUTABLE));
		
		notificationManager.notify(NEW_FRIEND_NOTIFICATION_ID, builder.build());
	}
	
	/**
	 * A string resource can come back as a styled Spanned. It is converted to HTML so its styling
	 * survives. String.format then fills the contact name into the placeholder, and fromHtml turns
	 * the result back into styled text.
	 */
	private static CharSequence format(CharSequence text, Contact contact)
	{
		String html = null;
		if (text instanceof Spanned) {
			html = Html.toHtml((Spanned) text);
		} else {
			html = text.toString();
		}
		
		return Html.fromHtml(String.format(html, contact.getName()));
	}
}
