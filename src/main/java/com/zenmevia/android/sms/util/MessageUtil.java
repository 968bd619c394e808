/*
 * Helpers for composing SMS drafts: saving or updating a draft message through MessageManager with
 * a toast, deciding whether editor text counts as a draft, adding the account signature to an
 * editor, and checking or folding characters for the GSM 7-bit alphabet. handleSignature and
 * isDraft share one rule: a blank editor holds just a newline followed by the signature, and
 * isDraft treats exactly that text as no draft. isMessage7Bit tests a whole text against one
 * character class, and replaceMessage7BitChars maps accented letters one for one to plainer
 * letters.
 */
package com.zenmevia.android.sms.util;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.EditText;
import android.widget.Toast;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.account.AccountPreferences;
import com.zenmevia.android.sms.i18n.I18n;
import com.zenmevia.android.sms.messaging.MessageManager;
import com.zenmevia.android.sms.messaging.SmsMmsMessage;

public class MessageUtil {

	private static final String GSM_ALPHABET_7BIT_REGEX =
		"[@\\u00a3\\$\\u00a5\\u00e8\\u00e9\\u00f9\\u00ec\\u00f2\\u00c7\\n\\u00d8\\u00f8\\r\\u00c5" +
		"\\u00e5\\u0394_\\u03a6\\u0393\\u039b\\u03a9\\u03a0\\u03a8\\u03a3\\u0398\\u039e\\uffff" +
		"\\u00c6\\u00e6\\u00df\\u00c9 !\"#\\u00a4%&'\\(\\)\\*\\+,\\-\\.\\/0123456789:;<=>\\?" +
		"\\u00a1ABCDEFGHIJKLMNOPQRSTUVWXYZ\\u00c4\\u00d6\\u00d1\\u00dc\\u00a7\\u00bf" +
		"abcdefghijklmnopqrstuvwxyz\\u00e4\\u00f6\\u00f1\\u00fc\\u00e0" +
        "\\f\\^\\{\\}\\\\\\[~\\]\\|\\u20ac" + // Extended
        "\\u00c1\\u00c0\\u00c2\\u00c3" +
        "\\u0100\\u0102\\u01cd\\u01e0" +
        "\\u00e1\\u00e2\\u00e3" +
        "\\u0101\\u0103\\u01ce\\u01e1\\u01de\\u01df\\u01fa\\u01fb" +
        "\\u0106\\u0108\\u010a\\u010c\\u00e7" +
        "\\u0107\\u0109\\u010b\\u010d" +
        "\\u00d0" +
        "\\u010e\\u0110" +
        "\\u010f\\u0111\\u00c8\\u00ca\\u00cb" +
        "\\u0112\\u0114\\u0116\\u0118\\u011a" +
        "\\u00ea\\u00eb" +
        "\\u0113\\u0115\\u0117\\u0119\\u011b\\u011c\\u011e\\u0120\\u0122\\u01e4\\u01e6\\u01f4" +
        "\\u011d\\u011f\\u0121\\u0123\\u01e5\\u01e7\\u01f5" +
        "\\u0124\\u0126" +
        "\\u0125\\u0127" +
        "\\u0128\\u012a\\u012c\\u012e\\u0130\\u00cc\\u00cd\\u00ce\\u00cf\\u01cf" +
        "\\u0129\\u012b\\u012d\\u012f\\u0131\\u00ed\\u00ee\\u00ef\\u01d0" +
        "\\u0134" +
        "\\u0135" +
        "\\u0136" +
        "\\u01e8" +
        "\\u0137" +
        "\\u01e9\\u0139\\u013b\\u013d\\u013f\\u0141" +
        "\\u013a\\u013c\\u013e\\u0140\\u0142" +
        "\\u0143\\u0145\\u0147" +
        "\\u01f8" +
        "\\u0144" +
        "\\u0146\\u0148" +
        "\\u01f9\\u00d2\\u00d3\\u00d4\\u00d5\\u014c\\u014e\\u0150\\u01d1\\u01ea\\u01ec\\u00f3" +
        "\\u00f4\\u00f5\\u014d\\u014f\\u0151\\u01d2\\u01eb\\u01ed" +
        "\\u0154\\u0156\\u0158" +
        "\\u0155\\u0157\\u0159" +
        "\\u015a\\u015c\\u015e\\u0160" +
        "\\u015b\\u015d\\u015f\\u0161" +
        "\\u0162\\u0164\\u0166" +
        "\\u0163\\u0165\\u0167" +
        "\\u00d9\\u00da\\u00db\\u0168\\u016a\\u016c\\u016e\\u0170\\u0172\\u01d3" +
        "\\u00fa\\u00fb\\u0169\\u016b\\u016d\\u016f\\u0171\\u0173\\u01d4" +
        "\\u01d5\\u01d7\\u01d9\\u01db" +
        "\\u01d6\\u01d8\\u01da\\u01dc" +
        "\\u0174" +
        "\\u0175" +
        "\\u00dd" +
        "\\u0176\\u0178" +
        "\\u00fd\\u00ff" +
        "\\u0177" +
        "\\u0179\\u017b\\u017d" +
        "\\u017a\\u017c\\u017e" +
        "]*";

	/**
	 * Character limit of a single SMS encoded as UCS-2.
	 */
	public static final int SMS_UCS2_LENGTH = 70;
	
	/**
	 * Passes null contacts, so a new draft gets an empty address and an existing draft keeps the
	 * address it has.
	 */
	public static SmsMmsMessage saveDraftMessage(Context context, SmsMmsMessage draftMessage, String body, long threadId) {
		return saveDraftMessage(context, draftMessage, body, null, threadId);
	}

	/**
	 * Inserts a new draft when draftMessage is null, and otherwise updates it only if the body or
	 * thread id changed. The toast appears only after a write, and the possibly new message object
	 * is returned so the caller can pass it back on the next save.
	 */
	public static SmsMmsMessage saveDraftMessage(Context context, SmsMmsMessage draftMessage, String body, String[] contacts, long threadId) {
		boolean showInfo = false;
		if (draftMessage == null) {
			draftMessage = new SmsMmsMessage();
			draftMessage.setThreadId(threadId);
			draftMessage.setDate(System.currentTimeMillis());
			draftMessage.setBody(body);
			draftMessage.setFolder(3);
			draftMessage.setRead(true);
			// With null contacts getAddress returns an empty string.
			draftMessage.setAddress(getAddress(contacts));
			MessageManager.insertMessage(context, draftMessage);
			showInfo = true;
		} else {
			// body must not be null here because equals is called on it. An unchanged body and
			// thread id skip the write and the toast, so saving the same text again does nothing.
			if (!body.equals(draftMessage.getBody()) || threadId != draftMessage.getThreadId()) {
				draftMessage.setThreadId(threadId);
				draftMessage.setDate(System.currentTimeMillis());
				draftMessage.setBody(body);
				draftMessage.setRead(true);
				// Null contacts keep the stored address rather than clearing it.
				if (contacts != null) {
					draftMessage.setAddress(getAddress(contacts));
				}
				MessageManager.updateMessage(context, draftMessage);
				showInfo = true;
			}
		}
		if (showInfo) {
			Toast.makeText(context, R.string.info_draft_message_saved_text, Toast.LENGTH_SHORT).show();
		}
		return draftMessage;
	}

	/**
	 * text must not be null. Empty text, or text equal to a newline followed by the signature
	 * (what handleSignature puts in a blank editor), is not a draft; e.g. with signature "Bob",
	 * "\nBob" gives false but "Hi\nBob" gives true.
	 */
	public static boolean isDraft(String text) {
		if (text.length() == 0) {
			return false;
		}
		AccountPreferences preferences = App.getAccountPreferences();
		String signature = preferences.getSignature();
		if (signature != null && signature.length() > 0 && text.equals("\n" + signature)) {
			return false;
		}
		return true;
	}

	/**
	 * With restoredText the signature is appended after the restored text and the cursor is put
	 * back where it was; otherwise the editor is replaced by the signature alone. Without a
	 * signature a fresh editor is cleared and restored text is left as it is.
	 */
	public static void handleSignature(EditText editor, boolean restoredText) {
		AccountPreferences preferences = App.getAccountPreferences();
		String signature = preferences.getSignature();
		if (signature != null && signature.length() > 0) {
			SpannableStringBuilder signatureStr = new SpannableStringBuilder();
			signatureStr.append("\n" + signature);
			// The italic span covers the leading newline as well as the whole signature.
			signatureStr.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), 0, signatureStr.length(), Spanned.SPAN_COMPOSING);
			if (restoredText) {
				// Saved before appending so the cursor can be put back into the user's text
				// instead of staying after the signature.
				int start = editor.getSelectionStart();
				editor.append(signatureStr);
				editor.setSelection(start);
			} else {
				editor.setText(signatureStr);
			}
		} else if (!restoredText) {
			editor.setText(null);
		}
	}

	/**
	 * Joins the normalized numbers with ';', e.g. two contacts give "n1;n2"; null or empty
	 * contacts give an empty string.
	 */
	private static String getAddress(String[] contacts) {
		String address = "";
		if (contacts != null) {
			for (String number : contacts) {
				if (address.length() > 0) {
					address += ";";
				}
				address += I18n.normalizeMsisdn(number);
			}
		}
		return address;
	}

	/**
	 * The whole text must consist of characters from the class; a single character outside it
	 * makes the result false.
	 */
	public static boolean isMessage7Bit(String text) {
		return text.matches(GSM_ALPHABET_7BIT_REGEX);
	}
	
	/**
	 * Walks the text one char at a time and appends exactly one char for each, so the result has
	 * the same length as the input. Letters matched by the switch become a plainer letter, e.g.
	 * "Ćao" becomes "Cao"; everything else is copied unchanged.
	 */
	public static String replaceMessage7BitChars(String text) {
		StringBuilder sb = new StringBuilder();
		for (int i=0 ; i < text.length() ; i++) {
			int c = text.charAt(i);
		    switch (c) {
		    	case 'á':
		    	case 'â':
		    	case 'ã':
		    	case 'ā':
		    	case 'ă':
		    	case 'ǎ':
		    	case 'ǡ': sb.append('a'); break;
		       	case 'Á':
		    	case 'À':
		    	case 'Â':
		    	case 'Ã':
		    	case 'Ā':
		    	case 'Ă':
		    	case 'Ǎ':
		    	case 'Ǡ': sb.append('A'); break;
		    	case 'ê':
		    	case 'ë':
		    	case 'ē':
		    	case 'ĕ':
		    	case 'ė':
		    	case 'ę':
		    	case 'ě': sb.append('e'); break;
		    	case 'È':
		    	case 'Ê':
		    	case 'Ë':
		    	case 'Ē':
		    	case 'Ĕ':
		    	case 'Ė':
		    	case 'Ę':
		    	case 'Ě': sb.append('E'); break;
		    	case 'ç':
		    	case 'ć':
		    	case 'ĉ':
		    	case 'ċ':
		    	case 'č': sb.append('c'); break;
		    	case 'Ć':
		    	case 'Ĉ':
		    	case 'Ċ':
		    	case 'Č': sb.append('C'); break;
		    	case 'ó':
		    	case 'ô':
		    	case 'õ':
		    	case 'ō':
		    	case 'ŏ':
		    	case 'ő':
		    	case 'ǒ':
		    	case 'ǫ':
		    	case 'ǭ': sb.append('o'); break;
		    	case 'Ò':
		    	case 'Ó':
		    	case 'Ô':
		    	case 'Õ':
		    	case 'Ō':
		    	case 'Ŏ':
		    	case 'Ő':
		    	case 'Ǒ':
		    	case 'Ǫ':
		    	case 'Ǭ': sb.append('O'); break;
		    	case 'í':
		    	case 'î':
		    	case 'ï':
		    	case 'ĩ':
		    	case 'ī':
		    	case 'ĭ':
		    	case 'į':
		    	case 'ı':
		    	case 'ǐ': sb.append('i'); break;
		    	case 'Ì':
		    	case 'Í':
		    	case 'Î':
		    	case 'Ï':
		    	case 'Ĩ':
		    	case 'Ī':
		    	case 'Ĭ':
		    	case 'Į':
		    	case 'İ':
		    	case 'Ǐ': sb.append('I'); break;
		    	case 'Ù':
		    	case 'Ú':
		    	case 'Û':
		    	case 'Ũ':
		    	case 'Ū':
		    	case 'Ŭ':
		    	case 'Ů':
		    	case 'Ű':
		    	case 'Ų':
		    	case 'Ǔ': sb.append('U'); break;
		    	case 'ú':
		    	case 'û':
		    	case 'ũ':
		    	case 'ū':
		    	case 'ŭ':
		    	case 'ů':
		    	case 'ű':
		    	case 'ų':
		    	case 'ǔ': sb.append('u'); break;
		    	case 'ý':
		    	case 'ÿ':
		    	case 'ŷ': sb.append('y'); break;
		    	case 'Ý':
		    	case 'Ŷ':
		    	case 'Ÿ': sb.append('Y'); break;
		    	case 'Ð':
		    	case 'Ď':
		    	case 'Đ': sb.append('D'); break;
		    	case 'ď':
		    	case 'đ': sb.append('d'); break;
		    	case 'Ĝ':
		    	case 'Ğ':
		    	case 'Ġ':
		    	case 'Ģ':
		    	case 'Ǥ':
		    	case 'Ǧ':
		    	case 'Ǵ': sb.append('G'); break;
		    	case 'ĝ':
		    	case 'ğ':
		    	case 'ġ':
		    	case 'ģ':
		    	case 'ǥ':
		    	case 'ǧ':
		    	case 'ǵ': sb.append('g'); break;
		    	case 'Ĥ':
		    	case 'Ħ': sb.append('H'); break;
		    	case 'ĥ':
		    	case 'ħ': sb.append('h'); break;
		    	case 'Ĵ': sb.append('J'); break;
		    	case 'ĵ': sb.append('j'); break;
		    	case 'Ķ':
		    	case 'Ǩ': sb.append('K'); break;
		    	case 'ķ':
		    	case 'ǩ': sb.append('k'); break;
		    	case 'Ĺ':
		    	case 'Ļ':
		    	case 'Ľ':
		    	case 'Ŀ':
		    	case 'Ł': sb.append('L'); break;
		    	case 'ĺ':
		    	case 'ļ':
		    	case 'ľ':
		    	case 'ŀ':
		    	case 'ł': sb.append('l'); break;
		    	case 'Ń':
		    	case 'Ņ':
		    	case 'Ň':
		    	case 'Ǹ': sb.append('N'); break;
		    	case 'ń':
		    	case 'ņ':
		    	case 'ň':
		    	case 'ǹ': sb.append('n'); break;
		    	case 'Ŕ':
		    	case 'Ŗ':
		    	case 'Ř': sb.append('R'); break;
		    	case 'ŕ':
		    	case 'ŗ':
		    	case 'ř': sb.append('r'); break;
		    	case 'Ś':
		    	case 'Ŝ':
		    	case 'Ş':
		    	case 'Š': sb.append('S'); break;
		    	case 'ś':
		    	case 'ŝ':
		    	case 'ş':
		    	case 'š': sb.append('s'); break;
		    	case 'Ţ':
		    	case 'Ť':
		    	case 'Ŧ': sb.append('T'); break;
		    	case 'ţ':
		    	case 'ť':
		    	case 'ŧ': sb.append('t'); break;
		    	case 'Ŵ':  sb.append('W'); break;
		    	case 'ŵ':  sb.append('w'); break;
		    	case 'Ź':
		    	case 'Ż':
		    	case 'Ž': sb.append('Z'); break;
		    	case 'ź':
		    	case 'ż':
		    	case 'ž': sb.append('z'); break;
		    	// These fold to Ü, ü, Ä, ä, Å and å rather than to plain ASCII, keeping the base
		    	// letter with its umlaut or ring.
		    	case 'Ǖ':
		    	case 'Ǘ':
		    	case 'Ǚ':
		    	case 'Ǜ': sb.append('Ü'); break;
		    	case 'ǖ':
		    	case 'ǘ':
		    	case 'ǚ':
		    	case 'ǜ': sb.append('ü'); break;
		    	case 'Ǟ': sb.append('Ä'); break;
		    	case 'ǟ': sb.append('ä'); break;
		    	case 'Ǻ': sb.append('Å'); break;
		    	case 'ǻ': sb.append('å'); break;
				// Characters with no case, including plain ASCII and surrogate halves, are copied
				// unchanged.
				default: sb.append(text.charAt(i));
		    }
		}
		return sb.toString();
	}

}
