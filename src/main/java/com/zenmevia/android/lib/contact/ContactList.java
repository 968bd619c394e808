package com.zenmevia.android.lib.contact;

import java.util.ArrayList;

/**
 * List of {@link Contact}.
 * 
 */
public class ContactList extends ArrayList<Contact> {

	/**
	 * Numbers only mode.
	 */
	private boolean numberOnly;

	/**
	 * Returns a semicolon delimited list of phone numbers associated with contact.
	 */
	public String getNumbers() {
		// Numbers are joined without a trailing separator, for example three contacts give "a;b;c"
		// and an empty list gives "".
		StringBuilder contactNumber = new StringBuilder();
		for (Contact contact : this) {
			if (contactNumber.length() > 0) {
				contactNumber.append(";");
			}

			contactNumber.append(contact.getNumber());
		}

		return contactNumber.toString();
	}

	/**
	 * @return Numbers only mode
	 * @see #setNumberOnly
	 */
	public boolean isNumberOnly() {
		return numberOnly;
	}

	/**
	 * Sets numbers only mode.
	 * 
	 * @param numberOnly Numbers only mode
	 * @see #isNumberOnly
	 */
	public void setNumberOnly(boolean numberOnly) {
		this.numberOnly = numberOnly;
	}

}
