/*
 * Lets ClickableSpan set the link colour and underline first, then turns the underline off;
 * subclasses still supply onClick.
 */
package com.zenmevia.android.lib.view;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

/**
 * A clickable span drawn in the link colour but without the underline.
 */
public abstract class NonUnderlinedClickableSpan extends ClickableSpan {

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
    }
}
