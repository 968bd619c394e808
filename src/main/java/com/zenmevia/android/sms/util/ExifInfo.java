/*
 * Reports an orientation value for the image file at a given path.
 */
package com.zenmevia.android.sms.util;

public interface ExifInfo
{
    int getOrientation(String path);
}
