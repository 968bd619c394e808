// Replacement for Android's hidden com.android.internal.http.multipart (no registry serves it): a binary field read from a PartSource, written by httpmime.
package com.android.internal.http.multipart;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.AbstractContentBody;
import org.apache.http.entity.mime.content.ContentBody;

public class FilePart extends Part {

    private final PartSource source;

    public FilePart(String name, PartSource source) {
        super(name);
        this.source = source;
    }

    /**
     * The body declares the source's length, so the whole form has a known length.
     */
    @Override
    ContentBody getBody() {
        return new AbstractContentBody(ContentType.DEFAULT_BINARY) {

            @Override
            public String getFilename() {
                return source.getFileName();
            }

            @Override
            public String getTransferEncoding() {
                return "binary";
            }

            @Override
            public long getContentLength() {
                return source.getLength();
            }

            @Override
            public void writeTo(OutputStream out) throws IOException {
                InputStream in = source.createInputStream();
                try {
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
                finally {
                    in.close();
                }
            }
        };
    }
}
