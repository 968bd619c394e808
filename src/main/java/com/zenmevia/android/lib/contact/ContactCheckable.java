/*
 * Pairs a contact with a checked flag, so a selection list can toggle the check without changing
 * the Contact.
 */
package com.zenmevia.android.lib.contact;

/**
 * A contact in a list where it can be checked.
 */
public class ContactCheckable {

    /**
     * The Contact passed in is held by reference, so changes made to it elsewhere show here.
     */
    private Contact contact;

    private boolean checked;

    public ContactCheckable() {
    }

    public ContactCheckable(Contact contact, boolean checked) {
        this.contact = contact;
        this.checked = checked;
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
