/*
 * Holds one contact record for syncing: local and server ids, a name, numbers and group names kept
 * as JSON arrays, an optional avatar with a MIME code, and the pending operation. Numbers and
 * groups can be set or read either as JSON text or as a string array, and the array forms convert
 * through the internal JSONArray.
 */
package com.zenmevia.android.sms.contact;

import com.zenmevia.android.sms.App;

import org.json.JSONArray;

public class ContactSyncEntry {

  /**
   * Codes for avatarMime; the default of -1 matches neither, meaning no MIME has been set.
   */
  public static final int MIME_JPEG = 0;

  public static final int MIME_PNG = 1;

  /**
   * Pending sync action; a new entry starts at OPERATION_NONE until one is set.
   */
  public static final int OPERATION_NONE = -1;

  public static final int OPERATION_UPDATE = 0;

  public static final int OPERATION_INSERT = 1;

  public static final int OPERATION_DELETE = 2;

  private long id = 0;

  private int serverContactId = 0;

  private long contactId = 0;

  private String name;

  private JSONArray msisdns;

  private JSONArray groups;

  private byte[] avatar;

  private int avatarMime = -1;

  private int operation = OPERATION_NONE;

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public int getServerContactId() {
    return serverContactId;
  }

  public void setServerContactId(int serverContactId) {
    this.serverContactId = serverContactId;
  }

  public long getContactId() {
    return contactId;
  }

  public void setContactId(long contactId) {
    this.contactId = contactId;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Returns the JSON text, for example ["123","456"] for two numbers, or null when nothing is set.
   */
  public String getMsisdns() {
    return msisdns == null ? null : msisdns.toString();
  }

  /**
   * Returns null both when no numbers are set and when reading an element throws, the latter after
   * logging the error.
   */
  public String[] getMsisdnsAsList() {
    if (msisdns != null) {
      try {
        String[] ret = new String[msisdns.length()];
        for (int i = 0; i < msisdns.length(); i++) {
          ret[i] = msisdns.getString(i);
        }
        return ret;
      } catch (Exception e) {
        App.error("json error", e);
      }
    }
    return null;
  }

  /**
   * Builds a fresh array from the given strings; null clears the field.
   */
  public void setMsisdns(String[] msisdns) {
    if (msisdns == null) {
      this.msisdns = null;
    } else {
      this.msisdns = new JSONArray();
      for (String group : msisdns) {
        this.msisdns.put(group);
      }
    }
  }

  /**
   * Parses JSON text. On a parse error the error is logged and the previous value is kept; null
   * clears the field.
   */
  public void setMsisdns(String json) {
    if (json != null) {
      try {
        this.msisdns = new JSONArray(json);
      } catch (Exception e) {
        App.error("invalid json string" + json, e);
      }
    } else {
      this.msisdns = null;
    }
  }

  public String getGroups() {
    return groups == null ? null : groups.toString();
  }

  /**
   * Same contract as getMsisdnsAsList, applied to group names.
   */
  public String[] getGroupsAsList() {
    if (groups != null) {
      try {
        String[] ret = new String[groups.length()];
        for (int i = 0; i < groups.length(); i++) {
          ret[i] = groups.getString(i);
        }
        return ret;
      } catch (Exception e) {
        App.error("json error", e);
      }
    }
    return null;
  }

  public void setGroups(String[] groups) {
    if (groups == null) {
      this.groups = null;
    } else {
      this.groups = new JSONArray();
      for (String group : groups) {
        this.groups.put(group);
      }
    }
  }

  /**
   * Same contract as the JSON setMsisdns: a parse error keeps the previous value, and null clears
   * it.
   */
  public void setGroups(String json) {
    if (json != null) {
      try {
        this.groups = new JSONArray(json);
      } catch (Exception e) {
        App.error("invalid json string" + json, e);
      }
    } else {
      this.groups = null;
    }
  }

  public byte[] getAvatar() {
    return avatar;
  }

  public void setAvatar(byte[] avatar) {
    this.avatar = avatar;
  }

  public int getAvatarMime() {
    return avatarMime;
  }

  public void setAvatarMime(int avatarMime) {
    this.avatarMime = avatarMime;
  }

  public int getOperation() {
    return operation;
  }

  public void setOperation(int operation) {
    this.operation = operation;
  }

}
