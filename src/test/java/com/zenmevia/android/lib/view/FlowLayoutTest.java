package com.zenmevia.android.lib.view;

import com.zenmevia.android.testing.AppTestBase;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FlowLayoutTest extends AppTestBase {

  private static View preview(Context context, int width, int height) {
    return new View(context) {
      @Override
      protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
      }
    };
  }

  // MultimediaAttachmentsView shows a message's previews this way.
  @Test
  public void rowsFillTheWidthInsideThePaddingAndTheMeasuredSizeHoldsEveryRow() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    FlowLayout layout = new FlowLayout(activity, null);
    layout.setPadding(10, 5, 10, 5);
    View a = preview(activity, 90, 20);
    View b = preview(activity, 85, 20);
    View c = preview(activity, 180, 30);
    // children with plain params take the layout's own (1 pixel apart)
    for (View child : new View[] {a, b, c}) {
      layout.addView(child, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    layout.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    layout.layout(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());

    // "b" ends at 186, inside the 190 the right padding leaves
    assertEquals(101, b.getLeft());
    assertEquals(5, b.getTop());
    // the row that "c" starts is as wide as the content, plus the padding
    assertEquals(10, c.getLeft());
    assertEquals(26, c.getTop());
    assertEquals(200, layout.getMeasuredWidth());
    assertEquals(61, layout.getMeasuredHeight());

    layout.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    assertEquals(300, layout.getMeasuredWidth());
  }
}
