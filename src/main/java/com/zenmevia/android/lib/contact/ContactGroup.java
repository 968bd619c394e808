/*
 * Holds an address book group's id, name and member count as plain mutable fields with no checks,
 * so a fresh instance has id 0, a null name and 0 members.
 */
package com.zenmevia.android.lib.contact;

/**
 * A group of the phone's address book with the number of its members.
 */
public class ContactGroup {

    private long id;

    private String name;

    private int members;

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

    public int getMembers() {
        return members;
    }

    public void setMembers(int members) {
        this.members = members;
    }
}
