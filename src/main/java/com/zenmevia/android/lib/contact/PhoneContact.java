/*
 * Models one address book person whose phone numbers are held as a list of Contact entries, one
 * per number, plus the names of the groups the person belongs to. getMsisdns and
 * getMsisdnsTypeName turn that list into two parallel arrays, so index i of both arrays describes
 * the same Contact.
 */
package com.zenmevia.android.lib.contact;

import java.util.List;

/**
 * A person of the address book with all its numbers (one Contact each) and the names of its
 * groups, as it is synced.
 */
public class PhoneContact {

    private long id;

    private String name;

    private int avatarId;

    /**
     * Both array getters read this list: null makes them return null, while an empty list gives
     * empty arrays.
     */
    private List<Contact> contacts;

    private List<String> groups;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getAvatarId() {
        return avatarId;
    }

    public void setAvatarId(int avatarId) {
        this.avatarId = avatarId;
    }

    public List<Contact> getContacts() {
        return contacts;
    }

    public void setContacts(List<Contact> contacts) {
        this.contacts = contacts;
    }

    public List<String> getGroups() {
        return groups;
    }

    public void setGroups(List<String> groups) {
        this.groups = groups;
    }

    /**
     * The numbers in the order of the contacts, or null when there are none.
     */
    public String[] getMsisdns() {
        if (contacts == null) {
            return null;
        }
        // Sized from the list at call time, so three contacts give a three-element array filled
        // from index 0 to 2.
        String[] msisdns = new String[contacts.size()];
        for (int i = 0; i < msisdns.length; i++) {
            msisdns[i] = contacts.get(i).getNumber();
        }
        return msisdns;
    }

    /**
     * The type names of the numbers, index by index as getMsisdns, or null when there are none.
     */
    public String[] getMsisdnsTypeName() {
        if (contacts == null) {
            return null;
        }
        // Built in the same list order as getMsisdns, so the two arrays line up only if the list
        // is not changed between the two calls.
        String[] typeNames = new String[contacts.size()];
        for (int i = 0; i < typeNames.length; i++) {
            typeNames[i] = contacts.get(i).getTypeName();
        }
        return typeNames;
    }
}
