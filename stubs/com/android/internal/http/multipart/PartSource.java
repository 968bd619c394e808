// Replacement for Android's hidden com.android.internal.http.multipart (no registry serves it): where a file part's bytes come from.
package com.android.internal.http.multipart;

import java.io.IOException;
import java.io.InputStream;

public interface PartSource {

    /**
     * The exact number of bytes createInputStream() delivers.
     */
    long getLength();

    /**
     * May be null: the part is then sent without a file name.
     */
    String getFileName();

    InputStream createInputStream() throws IOException;
}
