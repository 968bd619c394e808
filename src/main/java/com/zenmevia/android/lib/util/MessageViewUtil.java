/*
 * Finds phone-number-like runs in message text and swaps each one that matches a saved contact for
 * that contact's name. The clickable variant also puts a span over each number, and tapping it
 * opens an action dialog built by handleContactClickAction. That method keeps the shown dialog in
 * a static field so its item listener can dismiss it. Both replacement loops keep a running offset
 * because the builder changes length while the matcher still indexes the unchanged original text.
 */
package com.zenmevia.android.lib.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.contact.Contact;
import com.zenmevia.android.lib.contact.ContactManager;
import com.zenmevia.android.lib.i18n.I18n;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageViewUtil {
	/**
	 * Matches an optional plus, a digit, at least three digits, slashes, parentheses, hyphens,
	 * dots or spaces, then a final digit, so a match is at least five characters long, as in
	 * "555-1234".
	 */
	private static final Pattern PHONE = Pattern.compile("\\+?[0-9][0-9/\\(\\)\\-\\.\\ ]{3,}[0-9]");
	/**
	 * Shared by every call: each new dialog overwrites it, so the item listener dismisses
	 * whichever dialog was shown last.
	 */
	private static AlertDialog alert;

	@SuppressLint({"NewApi", "NewApi", "NewApi", "NewApi"})
	public static void handleContactClickAction(final Context context, final Contact contact, final View.OnClickListener listener) {
		final String[] items;
		// An id above zero marks a saved contact and picks the contact item list; any other id
		// gets the number-only list, and either way the switch below handles positions 0 to 3.
		if (contact.getId() > 0L)
			items = context.getResources().getStringArray(R.array.message_contact_dialog);
		else
			items = context.getResources().getStringArray(R.array.message_number_dialog);

		// Each row is a simple_list_item_1 view, which is a TextView, so the cast in getView
		// holds.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				String item = getItem(position);
				((TextView) view).setText(item);
				return view;
			}
		};

		DialogInterface.OnClickListener itemClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// Cases 0 to 2 notify the listener with a null view before starting an activity,
				// while copy does not notify it; any other position only dismisses.
				switch (item) {
				case 0: // send sms
					if (listener != null)
						listener.onClick(null);
					context.startActivity(App.getIntentComposeMessage(context, contact.getNumber(), null));
					break;
				case 1: // call
					if (listener != null)
						listener.onClick(null);
					context.startActivity(App.getIntentContactCall(contact));
					break;
				case 2: // view contact/add 
					if (listener != null)
						listener.onClick(null);
					if (contact.getId() > 0L)
						context.startActivity(App.getIntentContactView(contact));
					else
						context.startActivity(App.getIntentContactAdd(contact));
					break;
				case 3: // copy number
					ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setPrimaryClip(ClipData.newPlainText("contact number", contact.getNumber()));
					break;
				}
				alert.dismiss();
			}
		};

		String title = contact.getName();
		Drawable defaultIcon = context.getResources().getDrawable(R.drawable.ic_contact_picture);
		// Only a saved contact shows its number under the name in the title.
		if (contact.getId() > 0L)
			title += "\n" + contact.getNumber();

		// The contact's avatar bitmap becomes the dialog icon when present, else the default
		// contact picture.
		alert = AlertUtil.createThemedDialog(context
				, title
				, adapter
				, itemClickListener
				, contact.getAvatar() != null ? new BitmapDrawable(context.getResources(), contact.getAvatar()) : defaultIcon).setCancelable(true).show();
	}

	/**
	 * Spans are dropped and only the text is kept; a null message yields null.
	 */
	public static String replaceNumbersWithContacts(Context context, String message, boolean ignoreLeadingNumber) {
		SpannableStringBuilder builder = replaceNumbersWithContactsSpannable(context, message, ignoreLeadingNumber);

		String messageText = null;
		if (builder != null)
			messageText = builder.toString();

		return messageText;
	}

	public static SpannableStringBuilder replaceNumbersWithContactsSpanable(Context context, CharSequence message,
			boolean ignoreLeadingNumber) {
		return replaceNumbersWithContactsSpanable(context, message, ignoreLeadingNumber, null);
	}

	public static SpannableStringBuilder replaceNumbersWithContactsSpannable(Context context, String message,
			boolean ignoreLeadingNumber) {
		SpannableStringBuilder ssb = null;

		if (message == null)
			return null;

		ssb = new SpannableStringBuilder(message);
		Matcher matcher = PHONE.matcher(message);

		// track offset for replaced number to not break matcher
		int offset = 0;
		// Example: in "Call 0123456789 now" the match runs from 5 to 15; if it resolves to "Ann",
		// offset becomes 5 + 3 - 15 = -7, so later matches shift left by 7 in the builder.
		if (matcher.find()) {
			ContactManager contactManager = App.getContactManager();
			int end;
			do {
				String number = matcher.group();
				int start = matcher.start();
				end = matcher.end();

				// optionally skip a number at the very start of the message
				if (ignoreLeadingNumber && start == 0)
					continue;

				String normalizedNumber = I18n.normalizeMsisdn(number);
				// ignore too short numbers
				if (normalizedNumber.length() > 0
						&& normalizedNumber.length() > (normalizedNumber.charAt(0) == '+' ? 7 : 4)) {
					Contact contact = contactManager.getContact(normalizedNumber, false);

					if (contact.getId() > 0)
						number = contact.getName();

					if (contact.getId() > 0)
						ssb.replace(start + offset, end + offset, number);

					// When no contact matched, number keeps the match's length and the offset
					// grows by zero.
					offset += start + number.length() - end;
				}
			} while (matcher.find(end));
		}

		return ssb;
	}

	public static SpannableStringBuilder replaceNumbersWithContactsSpanable(final Context context, CharSequence message,
			boolean ignoreLeadingNumber, final View.OnClickListener listener) {
		SpannableStringBuilder ssb = null;
		// A Spanned message has its spans copied into the builder, which the URLSpan check below
		// depends on.
		ssb = new SpannableStringBuilder(message);
		Matcher matcher = PHONE.matcher(message);

		// track offset for replaced number to not break matcher
		int offset = 0;
		if (matcher.find()) {
			final ContactManager contactManager = App.getContactManager();
			int end;
			do {
				final String number = matcher.group();
				int start = matcher.start();
				end = matcher.end();

				// optionally skip a number at the very start of the message
				if (ignoreLeadingNumber && start == 0)
					continue;

				String normalizedNumber = I18n.normalizeMsisdn(number);
				// ignore too short numbers
				if (normalizedNumber.length() > 0
						&& normalizedNumber.length() > (normalizedNumber.charAt(0) == '+' ? 7 : 4)) {
					String displayText = number;
					final Contact contact = contactManager.getContact(normalizedNumber, false);

					if (contact.getId() > 0)
						displayText = contact.getName();

					boolean replace = contact.getId() > 0;

					// check if URLSpan exists
					if (ssb.getSpans(start + offset, end + offset, URLSpan.class).length == 0) {
						if (replace)
							ssb.replace(start + offset, end + offset, displayText);
						// The span covers the name when replaced, else the original number; a
						// contact with id 0 opens the number-only dialog.
						ssb.setSpan(new ClickableSpan() {
							@Override
							public void onClick(View widget) {
								MessageViewUtil.handleContactClickAction(context, contact, listener);
							}
						}, start + offset, start + displayText.length() + offset,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

						if (replace)
							offset += start + displayText.length() - end;
					}
				}
			} while (matcher.find(end));
		}

		return ssb;
	}
}
