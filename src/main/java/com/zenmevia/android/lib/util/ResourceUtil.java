/*
 * Reads a raw resource fully into memory and decodes it as UTF-8, logging the failure and
 * returning null on any I/O error.
 */
package com.zenmevia.android.lib.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * Reads resources as text.
 */
public class ResourceUtil {

    private static Logger logger = Logger.getLogger(ResourceUtil.class);

    /**
     * The raw resource as UTF-8 text, or null if it cannot be read.
     */
    public static String getRawResourceAsString(int resId, Context context) {
        try {
            // An unknown id makes openRawResource throw Resources.NotFoundException, which is not
            // an IOException and so reaches the caller.
            InputStream inputStream = context.getResources().openRawResource(resId);
            try {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int length;
                while ((length = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, length);
                }
                return outputStream.toString("UTF-8");
            } finally {
                // Closes the stream on success and on failure. A failing close also lands in the
                // catch below and gives null.
                inputStream.close();
            }
        } catch (IOException e) {
            logger.error("failed to read raw resource " + resId, e);
            return null;
        }
    }
}
