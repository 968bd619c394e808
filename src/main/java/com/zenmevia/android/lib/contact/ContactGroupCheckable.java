/*
 * Pairs a ContactGroup with a checked flag for list selection, plus an optional list of the
 * group's members as checkable contacts.
 */
package com.zenmevia.android.lib.contact;

import java.util.ArrayList;

/**
 * An address book group in a list where it can be checked; its members stay null until they are
 * loaded.
 */
public class ContactGroupCheckable {

    private ContactGroup contactGroup;

    private boolean checked;

    /**
     * Null until setContacts is called, so a caller can tell an unloaded group (null) from a
     * loaded group with no members (an empty list).
     */
    private ArrayList<ContactCheckable> contacts;

    /**
     * The group is fixed here and has no setter; only the checked flag and the contacts can change
     * later.
     */
    public ContactGroupCheckable(ContactGroup contactGroup, boolean checked) {
        this.contactGroup = contactGroup;
        this.checked = checked;
    }

    public ContactGroup getContactGroup() {
        return contactGroup;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public ArrayList<ContactCheckable> getContacts() {
        return contacts;
    }

    public void setContacts(ArrayList<ContactCheckable> contacts) {
        this.contacts = contacts;
    }
}
