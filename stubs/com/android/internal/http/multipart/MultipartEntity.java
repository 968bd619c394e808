// Replacement for Android's hidden com.android.internal.http.multipart (no registry serves it): a multipart/form-data HttpEntity built by httpmime.
package com.android.internal.http.multipart;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * The parts in the given order, with part headers as a browser writes them for a form.
 */
public class MultipartEntity extends HttpEntityWrapper {

    public MultipartEntity(Part[] parts) {
        super(build(parts));
    }

    private static HttpEntity build(Part[] parts) {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create().setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        for (Part part : parts) {
            builder.addPart(part.getName(), part.getBody());
        }
        return builder.build();
    }
}
