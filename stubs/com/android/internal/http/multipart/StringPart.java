// Replacement for Android's hidden com.android.internal.http.multipart (no registry serves it): a text field, written by httpmime.
package com.android.internal.http.multipart;

import org.apache.http.Consts;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.StringBody;

public class StringPart extends Part {

    private final String value;

    public StringPart(String name, String value) {
        super(name);
        this.value = value;
    }

    /**
     * The value is sent as UTF-8 here, where Android's StringPart defaults to US-ASCII.
     */
    @Override
    ContentBody getBody() {
        return new StringBody(value, ContentType.create("text/plain", Consts.UTF_8));
    }
}
