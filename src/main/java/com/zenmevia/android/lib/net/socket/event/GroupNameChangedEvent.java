/*
 * Bean holding a group id and the group's new name, filled through its setters and read by the
 * handler of the event.
 */
package com.zenmevia.android.lib.net.socket.event;

/**
 * Event carrying the new name of a group chat.
 */
public class GroupNameChangedEvent extends Event {
    
    private int groupId;
    
    private String groupName;

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }
}
