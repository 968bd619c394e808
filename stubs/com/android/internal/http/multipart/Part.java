// Replacement for Android's hidden com.android.internal.http.multipart (no registry serves it): one field of a multipart form.
package com.android.internal.http.multipart;

import org.apache.http.entity.mime.content.ContentBody;

public abstract class Part {

    private final String name;

    Part(String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }

    /**
     * The httpmime body that writes this part's content.
     */
    abstract ContentBody getBody();
}
