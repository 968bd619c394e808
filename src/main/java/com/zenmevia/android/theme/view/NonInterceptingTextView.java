/*
 * Text view that reacts to a touch only when it lands on a clickable span and otherwise returns
 * false, so the touch goes on to parent views. The touch point is turned into a text offset
 * through the layout to find the span.
 */
package com.zenmevia.android.theme.view;

import android.content.Context;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NonInterceptingTextView extends RobotoTextView {

    public NonInterceptingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // A down event over a link is consumed too, so the matching up event is sent to this view.
        if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_DOWN)
                && getText() instanceof Spanned) {

            Spanned buffer = (Spanned) getText();

            int x = (int) event.getX();
            int y = (int) event.getY();

            // Turns view coordinates into layout coordinates: a touch at x 50 with total left
            // padding 12 and scroll 0 gives layout x 38.
            x -= getTotalPaddingLeft();
            y -= getTotalPaddingTop();

            x += getScrollX();
            y += getScrollY();

            Layout layout = getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

            if (link != null && link.length > 0) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Only the first span at the offset is clicked, and only on release.
                    link[0].onClick(this);
                }

                return true;
            }
        }

        return false;
    }

}
