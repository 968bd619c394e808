/*
 * Lays out one grid cell as a square whose side is the given width. Its image, no-media image and
 * selection border are measured to that square, and the indicator to a fixed size from dimensions.
 */
package com.zenmevia.android.lib.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zenmevia.android.lib.R;

public class GalleryItemView extends FrameLayout
{
    private ImageView imageView;
    private ImageView imageViewNoMedia;
    private View indicator;
    private FrameLayout border;

    public GalleryItemView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        // Children are looked up once after inflation; onMeasure uses them without null checks.
        imageView = (ImageView) findViewById(R.id.image);
        imageViewNoMedia = (ImageView) findViewById(R.id.imageNoMedia);
        border = (FrameLayout) findViewById(R.id.imageMultiSelectedBackground);

        indicator = (View) findViewById(R.id.indicator);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int indicatorSize = getResources().getDimensionPixelSize(R.dimen.custom_gallery_indicator_size);
        indicatorSize = MeasureSpec.makeMeasureSpec(indicatorSize, MeasureSpec.EXACTLY);

        // The height spec is ignored, so a width of 300 px gives a 300 by 300 cell.
        int size = MeasureSpec.getSize(widthMeasureSpec);
        int spec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        imageView.measure(spec, spec);
        imageViewNoMedia.measure(spec, spec);
        border.measure(spec, spec);
        indicator.measure(indicatorSize, indicatorSize);

        setMeasuredDimension(size, size);
    }
}
