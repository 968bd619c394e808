/*
 * Extracts display text and a URL from WAP push SI bytes held in the intent's "data" extra. The
 * parser walks the bytes with a shared one-element position array, so getValue() can move the
 * cursor for its caller. Byte 0x45 turns on content mode, in which inline strings become the
 * content, and 0xc6 turns on URL mode, in which 0xC to 0xF select a URL prefix before the string.
 * Returns null only when the extra is missing.
 */
package com.zenmevia.android.lib.messaging;

import android.content.Intent;

public class WapPushSiMessage {

  private String content;
  private String url;

  public static WapPushSiMessage getFromIntent(Intent intent) {
    byte[] pushData = intent.getByteArrayExtra("data");
    if (pushData == null) {
      return null;
    }
    WapPushSiMessage message = new WapPushSiMessage();
    boolean readContent = false;
    boolean readUrl = false;
    // Single-element array used as a mutable cursor that getValue() moves past each string it
    // consumes.
    int[] pos = { 0 };
    while (pos[0] < pushData.length) {
      if (readUrl) {
        switch (pushData[pos[0]]) {
          case 0x1:
            readUrl = false;
            break;
          case 0xC:
          case 0xD:
          case 0xE:
          case 0xF:
            pos[0]++;
            message.setUrl(getUrlPrefix(pushData[pos[0]-1]) + getValue(pushData, pos));
            break;
        }
        if (pos[0] >= pushData.length) {
          break;
        }
        if (pushData[pos[0]] == 0xC) {
          pos[0]++;
          message.setUrl("http://" + getValue(pushData, pos));
        } else if (pushData[pos[0]] == 0x1) {
          readUrl = false;
        }
      } else if (readContent) {
        if (pushData[pos[0]] == (byte) 0xc6) {
          readUrl = true;
        } else if (pushData[pos[0]] == 0x1) {
          readContent = false;
        } else {
          Object value = getValue(pushData, pos);
          if (value instanceof String) {
            message.setContent((String) value);
          }
        }
      }
      if (pos[0] < pushData.length && pushData[pos[0]] == 0x45) {
        readContent = true;
      }
      // Advances one byte every pass; getValue() leaves the cursor on the string's terminating
      // zero, so this step moves just past it.
      pos[0]++;
    }

    return message;
  }
  
  private static String getUrlPrefix(byte id) {
    switch (id) {
      case 0xC:
        return "http://";
      case 0xD:
        return "http://www.";
      case 0xE:
        return "https://";
      case 0xF:
        return "https://www.";
    }
    // Returns null for any byte outside 0xC to 0xF; the only caller passes only those four values.
    return null;
  }

  /**
   * Reads an inline string starting at pos. It returns null and leaves pos unchanged when the byte
   * at pos is not 0x3. For example, with data {0x3,'a','b',0x0} and pos 0, it returns "ab" and
   * sets pos to 3. Without a terminating zero it returns null and moves pos to the last index, so
   * the caller's loop ends.
   */
  private static Object getValue(byte[] data, int[] pos) {
    int end = pos[0];
    if (end < data.length && data[end] == 0x3) {
      // advance to the terminating zero byte of the inline string
      while (++end < data.length && data[end] != 0) {
      }
      if (end >= data.length) {
        pos[0] = data.length - 1;
        return null;
      }
      // Decodes with the platform default charset.
      String value = new String(data, pos[0] + 1, end - pos[0] - 1);
      pos[0] = end;
      return value;
    }
    return null;
  }

  public String getContent() {
    return content;
  }

  public String getUrl() {
    return url;
  }

  public void setContent(String content) {
    this.content = content;
  }

  public void setUrl(String url) {
    this.url = url;
  }
}
