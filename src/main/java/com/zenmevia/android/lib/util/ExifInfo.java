/*
 * Declares one lookup that returns an image's orientation for a given file path.
 */
package com.zenmevia.android.lib.util;

public interface ExifInfo {

    public int getOrientation(String path);
    
}
