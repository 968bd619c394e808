/*
 * Holds one contact's sync record: local id, server contact id, contact id, name, avatar id, an
 * operation code and three lists (groups, msisdns and msisdn types) kept as JSON arrays. Each list
 * can be set from a String array or from JSON array text. It can be read back the same two ways,
 * so it can be stored as text and rebuilt later. JSON errors are logged, not thrown: a failed read
 * returns null and a failed parse leaves the old value. Numeric ids start at 0 and operation at
 * -1.
 */
package com.zenmevia.android.lib.contact;

import org.apache.log4j.Logger;
import org.json.JSONArray;

public class ContactSyncEntry {
    /**
     * Shared by every instance; only the JSON list accessors and the string setters log through
     * it.
     */
    private static Logger logger = Logger.getLogger(ContactSyncEntry.class);

    private long id = 0;
    
    private int serverContactId = 0;
    
    private long contactId = 0;
    
    private String name;
    
    private JSONArray groups;
    
    private int avatarId;
    
    private JSONArray msisdns;
    
    private JSONArray msisdnsType;

    /**
     * Stays -1 until setOperation assigns a value.
     */
    private int operation = -1;
    
    public int getAvatarId() {
        return avatarId;
    }
    
    public long getContactId() {
        return contactId;
    }
    
    /**
     * Returns JSON text such as ["a","b"], or null when no groups are set; setGroups(String)
     * parses this same form back.
     */
    public String getGroups() {
        return groups == null ? null : groups.toString();
    }
    
    /**
     * Copies each element with getString into a new array. If any read throws, the exception is
     * logged and null is returned instead of a partial array. Callers therefore get null both for
     * unset and for unreadable lists.
     */
    public String[] getGroupsAsList() {
        if (groups != null) {
            try {
                String[] groupsList = new String[groups.length()];
                for (int i = 0; i < groups.length(); i++) {
                    groupsList[i] = groups.getString(i);
                }
                return groupsList;
            } catch (Exception e) {
                logger.error("json error", e);
            }
        }
        return null;
    }
    
    public long getId() {
        return id;
    }
    
    public String getMsisdns() {
        return msisdns == null ? null : msisdns.toString();
    }
    
    /**
     * Same copy-or-null rule as getGroupsAsList, applied to the msisdn list.
     */
    public String[] getMsisdnsAsList() {
        if (msisdns != null) {
            try {
                String[] msisdnList = new String[msisdns.length()];
                for (int i = 0; i < msisdns.length(); i++) {
                    msisdnList[i] = msisdns.getString(i);
                }
                return msisdnList;
            } catch (Exception e) {
                logger.error("json error", e);
            }
        }
        return null;
    }
    
    public String getMsisdnsType() {
        return msisdnsType == null ? null : msisdnsType.toString();
    }
    
    /**
     * Unlike the other two list readers, JSON null entries are skipped and their slot stays null,
     * so the result keeps one slot per JSON entry: ["mobile",null] gives {"mobile", null}.
     */
    public String[] getMsisdnsTypeAsList() {
        if (msisdnsType != null) {
            try {
                String[] msisdnTypeList = new String[msisdnsType.length()];
                for (int i = 0; i < msisdnsType.length(); i++) {
                    if (!msisdnsType.isNull(i)) {
                        msisdnTypeList[i] = msisdnsType.getString(i);
                    }
                }
                return msisdnTypeList;
            } catch (Exception e) {
                logger.error("json error", e);
            }
        }
        return null;
    }
    
    public String getName() {
        return name;
    }
    
    public int getOperation() {
        return operation;
    }

    public int getServerContactId() {
        return serverContactId;
    }
    
    public void setAvatarId(int avatarId) {
        this.avatarId = avatarId;
    }
    
    public void setContactId(long contactId) {
        this.contactId = contactId;
    }
    
    /**
     * Builds a fresh JSONArray from the elements, so later changes to the caller's array do not
     * reach this entry; null clears the list, and an empty array gives [].
     */
    public void setGroups(String[] groups) {
        if (groups == null) {
            this.groups = null;
            return;
        }
        
        this.groups = new JSONArray();
        for (String group : groups) {
            this.groups.put(group);
        }
    }
    
    public void setId(long id) {
        this.id = id;
    }
    
    /**
     * Same copy rule as setGroups(String[]): null clears the list, otherwise a new array is built.
     */
    public void setMsisdns(String[] msisdns) {
        if (msisdns == null) {
            this.msisdns = null;
            return;
        }
        
        this.msisdns = new JSONArray();
        for (String msisdn : msisdns) {
            this.msisdns.put(msisdn);
        }
    }

    /**
     * Same copy rule as setGroups(String[]).
     */
    public void setMsisdnsType(String[] msisdnsType) {
        if (msisdnsType == null) {
            this.msisdnsType = null;
            return;
        }
        
        this.msisdnsType = new JSONArray();
        for (String msisdnType : msisdnsType) {
            this.msisdnsType.put(msisdnType);
        }
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public void setOperation(int operation) {
        this.operation = operation;
    }

    public void setServerContactId(int serverContactId) {
        this.serverContactId = serverContactId;
    }
    
    /**
     * Parses JSON array text such as getGroups returns. If parsing throws, the error is logged
     * together with the bad text, and the previous groups stay unchanged rather than being
     * cleared.
     */
    public void setGroups(String groups) {
        if (groups != null) {
            try {
                this.groups = new JSONArray(groups);
            } catch (Exception e) {
                logger.error("invalid json string" + groups, e);
            }
        } else {
            this.groups = null;
        }
    }
    
    /**
     * Same parse rule as setGroups(String): bad text is logged and the previous msisdns are kept.
     */
    public void setMsisdns(String msisdns) {
        if (msisdns != null) {
            try {
                this.msisdns = new JSONArray(msisdns);
            } catch (Exception e) {
                logger.error("invalid json string" + msisdns, e);
            }
        } else {
            this.msisdns = null;
        }
    }

    /**
     * Same parse rule as setGroups(String): bad text is logged and the previous types are kept.
     */
    public void setMsisdnsType(String msisdnsType) {
        if (msisdnsType != null) {
            try {
                this.msisdnsType = new JSONArray(msisdnsType);
            } catch (Exception e) {
                logger.error("invalid json string" + msisdnsType, e);
            }
        } else {
            this.msisdnsType = null;
        }
    }
}
