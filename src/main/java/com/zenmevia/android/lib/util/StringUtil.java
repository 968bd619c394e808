/*
 * Static, stateless string helpers: joining with a delimiter, hex-encoding bytes, shortening names
 * and phone numbers with an ellipsis, formatting byte counts, and parsing two ISO 8601 timestamp
 * shapes into Date. The date parsers build a new SimpleDateFormat on each call, so no formatter
 * instance is shared between threads.
 */
package com.zenmevia.android.lib.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

public class StringUtil {

    public static String join(String delimiter, String... strings) {
        StringBuilder sb = new StringBuilder();
        for (String string : strings) {
            // The delimiter is added only once the builder holds text, so leading empty strings
            // add none: join(",", "", "a") gives "a", but join(",", "a", "") gives "a,". A null
            // element appends "null".
            if (sb.length() > 0) {
                sb.append(delimiter);
            }
            sb.append(string);
        }
        return sb.toString();
    }
    
    public static String join(String delimiter, Collection<String> strings) {
        StringBuilder sb = new StringBuilder();
        for (String string : strings) {
            // Same delimiter rule as the varargs overload.
            if (sb.length() > 0) {
                sb.append(delimiter);
            }
            sb.append(string);
        }
        return sb.toString();
    }
    
    /**
     * Converts the specified byte array into a string of hex characters.
     * 
     * @param data byte[] data to be converted
     * @return String A string of hex values
     */
    public static String toHexString(byte[] data) {

        String ret = null;

        // null array means null hex string
        if (data == null) {
            // A null array yields null rather than an empty string.
            ret = null;
        } else {

            StringBuffer strBuffer = new StringBuffer();

            for (int i = 0; i < data.length; i++) {

                String s = null;
                // Masking turns the signed byte into 0..255, so -1 becomes 255 and prints as "ff"
                // rather than a negative value.
                int d = data[i] & 0x000000ff;
                int n = (d >> 8) & 0x000000ff;

                if (n > 0) {
                    s = Integer.toHexString(n);
                } else {
                    s = Integer.toHexString(d);
                }

                // Single-digit values get a leading zero so each byte takes exactly two
                // characters, e.g. 10 becomes "0a".
                if (s.length() == 1) {
                    strBuffer.append("0");
                }
                strBuffer.append(s);
            }
            ret = strBuffer.toString();
        }

        return ret;
    }
    
    /**
     * Shortens the name to maxDigits characters, ending with an ellipsis.
     * 
     * @param name
     * @param maxDigits
     * @return
     */
    public static String ellipsizeName(String name, int maxDigits) {
        // Keeps maxDigits - 1 characters and adds one ellipsis, so the result has exactly
        // maxDigits characters: "abcdefgh" with 5 gives "abcd…". For a longer name, maxDigits of 0
        // or less makes substring throw.
        if (name.length() > maxDigits) {
            StringBuilder strBuilder = new StringBuilder(name.substring(0, maxDigits - 1));
            strBuilder.append('\u2026');
            name = strBuilder.toString();
        }
        return name;
    }

    /**
     * Ellipsize phone number.
     * 
     * @param number
     *            phone number
     * @param maxDigits
     *            max allowed digits
     * @return ellipsized phone number
     */
    public static String ellipsizeNumber(String number, int maxDigits) {
        if (number.length() > maxDigits) {
            // Keeps maxDigits/2 leading and maxDigits/2 - 1 trailing characters around one
            // ellipsis. "12345678901234" with 10 gives "12345…1234", which is 10 characters. An
            // odd limit such as 9 gives 4 + 1 + 3 = 8 characters.
            StringBuilder strBuilder = new StringBuilder(number.substring(0, maxDigits / 2));
            strBuilder.append('\u2026');
            strBuilder.append(number
                    .substring(number.length() - (maxDigits / 2 - 1), number.length()));
            number = strBuilder.toString();
        }
        return number;
    }

    public static String getReadableFileSize(long sizeOfLong) {
        String[] s = { "B", "KB", "MB" };
        int pos = 0;
        float length = (float) sizeOfLong;
        // Divides by 1024 only while the value is strictly above 1024, and stops at MB. So 1024
        // stays "1024 B", 1536 gives "1.5 KB", and anything larger than a megabyte is still shown
        // in MB.
        while (length > 1024 && pos < s.length - 1) {
            length = length / 1024;
            pos++;
        }
        // Bytes print without decimals, KB and MB with one. Locale.US keeps the decimal separator
        // a dot.
        String result = String.format(Locale.US, pos > 0 ? "%.1f " : "%.0f ", length) + s[pos];
        return result;
    }

    public static Date parseDateISO8601(String date) throws ParseException {
        // The pattern has no zone, so the text is read in the device's default time zone.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        return df.parse(date);
    }

    public static Date parseDateISO8601Z(String date) throws ParseException {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz");

        String dateFixed;

        // rewrite the time zone suffix into GMT offset notation
        if (date.endsWith("Z")) {
            dateFixed = date.substring(0, date.length() - 1) + "GMT-00:00";
        } else {
            dateFixed = date.substring(0, date.length() - 6) + "GMT"
                    + date.substring(date.length() - 6, date.length());
        }

        return df.parse(dateFixed);
    }
}
