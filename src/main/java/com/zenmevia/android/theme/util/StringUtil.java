/*
 * Small string helpers for truncating with an ellipsis, printing human-readable byte sizes,
 * joining with a delimiter and hex-encoding bytes.
 */
package com.zenmevia.android.theme.util;

import java.util.Collection;
import java.util.Locale;

public class StringUtil {

    public static String ellipsizeName(String contact, int maxLength) {
        // The result is exactly maxLength characters: maxLength - 1 kept plus the ellipsis, so
        // "abcdefgh" with 5 gives "abcd…". maxLength must be at least 1 when truncating.
        if (contact.length() > maxLength ) {
            StringBuilder sb = new StringBuilder(contact.substring(0, maxLength-1));
            sb.append('\u2026');
            return sb.toString();
        }
        return contact;
    }

    /**
     * @param size number of bytes
     * @return size in B, KB or MB
     */
    public static String getReadableFileSize(long size) {
        final String[] units = new String[] { "B", "KB", "MB" };
        int i = 0;
        float fileSize = size;

        // Divides only while the size is strictly above 1024 and stops at MB. So 1024 stays "1024
        // B", 1536 becomes 1.5 and prints "2 KB", and anything larger stays in MB.
        while (fileSize > 1024 && i < units.length - 1) {
            fileSize /= 1024;
            i++;
        }
        return String.format(Locale.US, "%.0f " + units[i], fileSize);
    }

    public static String join(String delim, String... strings) {
        StringBuilder sb = new StringBuilder();
        for (String s : strings) {
            // The delimiter goes only between output already written, so leading empty strings get
            // none: join(",", "", "a") gives "a", and an empty array gives "".
            if (sb.length() > 0) {
                sb.append(delim);
            }
            sb.append(s);
        }
        return sb.toString();
    }

    public static String toHexString(byte[] raw) {
        if (raw == null) {
            return null;
        }

        StringBuffer result = new StringBuffer();
        for (int i = 0; i < raw.length; i++) {
            String b;
            if ((b = Integer.toHexString(raw[i] & 0xFF >> 8 & 0xFF)).length() > 0) {
                b = Integer.toHexString(raw[i] & 0xFF);
            }
            // Bytes are masked to 0..255 and single hex digits are padded, so -1 gives "ff" and 10
            // gives "0a".
            if (b.length() == 1) {
                result.append("0");
            }
            result.append(b);
        }
        return result.toString();
    }

    public static String join(String delim, Collection<?> strings) {
        StringBuilder sb = new StringBuilder();
        for (Object o : strings) {
            if (sb.length() > 0) {
                sb.append(delim);
            }
            // Calls toString on each element, so elements must be non-null.
            sb.append(o.toString());
        }
        return sb.toString();
    }

}
