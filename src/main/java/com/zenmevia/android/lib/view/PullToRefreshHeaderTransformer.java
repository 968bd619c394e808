/*
 * Drives a pull-to-refresh header's progress bar and label through the pull lifecycle.
 * onViewCreated binds either the views passed in or ones found in the inflated header. The
 * library's callbacks then move the bar from hidden, to a determinate fill while pulling, to full
 * on release, and to indeterminate once refreshing, while the label swaps between the two supplied
 * texts. onReset restores the idle state. The content area is sized to the theme's action bar
 * height only when no custom views were given.
 */
package com.zenmevia.android.lib.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.util.ics.IcsUtil;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public class PullToRefreshHeaderTransformer extends PullToRefreshAttacher.HeaderTransformer {

    private View headerView;
    private ProgressBar progressBar;
    private TextView textView;
    private CharSequence refreshLabel;
    private CharSequence refreshingLabel;

    /**
     * The views actually driven by every callback; they stay null until onViewCreated runs, which
     * is why each callback checks them first.
     */
    private ProgressBar mHeaderProgressBar;
    private TextView mHeaderTextView;

    private ViewGroup mContentLayout;
    private final Interpolator mInterpolator = new AccelerateInterpolator();

    /**
     * When false, onRefreshStarted swaps only the label and leaves the progress bar as it was.
     */
    private boolean doRefresh = true;
    private int textColor;

    /**
     * Views passed here win over the header layout lookups in onViewCreated, and supplying either
     * one turns off the content resize in configurationChanged.
     */
    public PullToRefreshHeaderTransformer(TextView textView, ProgressBar progressBar,
                                          CharSequence refreshLabel, CharSequence refreshingLabel, int textColor) {
        this.textColor = textColor;
        this.refreshLabel = refreshLabel;
        this.refreshingLabel = refreshingLabel;
        this.textView = textView;
        this.progressBar = progressBar;
    }

    /**
     * Both views come from the header layout, and doRefresh is off, so the bar never turns
     * indeterminate when a refresh starts.
     */
    public PullToRefreshHeaderTransformer(CharSequence refreshLabel, CharSequence getRefreshingLabel, int textColor) {
        this.textColor = textColor;
        this.refreshLabel = refreshLabel;
        this.refreshingLabel = getRefreshingLabel;
        this.doRefresh = false;
    }

    @Override
    public void onViewCreated(Activity activity, View headerView) {
        // Get references to our views
        mHeaderProgressBar = progressBar != null ? progressBar : (ProgressBar)headerView.findViewById(R.id.ptr_progress);
        // When no text view was passed, the header must contain ptr_text, because the label is
        // styled right away without a null check.
        mHeaderTextView = textView != null ? textView : (TextView)headerView.findViewById(R.id.ptr_text);
        mHeaderTextView.setTextColor(this.textColor);
        mHeaderTextView.setText(this.refreshLabel);
        
        this.headerView = headerView;
        // Must be assigned before configurationChanged runs just below, since that call resizes
        // this layout; it stays null if the header has no ptr_content.
        mContentLayout = (ViewGroup) headerView.findViewById(R.id.ptr_content);

        // Need to call our own configurationChanged method to make sure
        // everything is ready
        configurationChanged(activity);
    }

    @Override
    public void onReset() {
        // Hidden, zeroed and made determinate again so the next pull starts from an empty bar.
        if (mHeaderProgressBar != null) {
            mHeaderProgressBar.setVisibility(View.GONE);
            mHeaderProgressBar.setProgress(0);
            mHeaderProgressBar.setIndeterminate(false);
        }

        // A null refreshLabel leaves whatever text is currently shown.
        if (mHeaderTextView != null && this.refreshLabel != null) {
            mHeaderTextView.setVisibility(View.VISIBLE);
            mHeaderTextView.setText(this.refreshLabel);
        }

        if (mContentLayout != null) {
            mContentLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPulled(float percentagePulled) {
        if (mHeaderProgressBar != null) {
            mHeaderProgressBar.setVisibility(View.VISIBLE);
            // The accelerate curve with its default factor squares the input, so at 0.5 pulled
            // this gives 0.25, and with a max of 100 the bar shows 25.
            float progress = mInterpolator.getInterpolation(percentagePulled);
            mHeaderProgressBar.setProgress(Math.round((mHeaderProgressBar.getMax() *
                    progress)));
        }
    }

    @Override
    public void onRefreshStarted() {
        if (mHeaderTextView != null && this.refreshingLabel != null) {
            mHeaderTextView.setText(this.refreshingLabel);
        }

        // Skipped when doRefresh is false.
        if (mHeaderProgressBar != null && this.doRefresh) {
            mHeaderProgressBar.setVisibility(View.VISIBLE);
            mHeaderProgressBar.setIndeterminate(true);
        }
    }

    @Override
    public void onReleaseToRefresh() {
        if (mHeaderProgressBar != null) {
            // A full bar signals that the pull has passed the refresh threshold.
            mHeaderProgressBar.setProgress(mHeaderProgressBar.getMax());
        }
    }

    @Override
    public void onRefreshMinimized() {

    }

    @Override
    public void setBackground(Drawable background) {
        if (mHeaderTextView != null) {
            mHeaderTextView.setVisibility(View.VISIBLE);
            // The background goes on the label view, and onReset then puts the header back into
            // its idle state.
            mHeaderTextView.setBackgroundDrawable(background);
        }
        onReset();
    }

    @Override
    public void configurationChanged(Activity activity) {
        /*
         * Only resize the content layout to the Action Bar size when the
         * Action Bar is in use and no custom progress bar or text view
         * was supplied
         */
        if (mContentLayout != null && IcsUtil.useActionBar() && progressBar == null && textView == null) {
            mContentLayout.getLayoutParams().height = getActionBarSize(activity);
            // Changing the height in place does not relayout by itself, so a layout pass is
            // requested.
            mContentLayout.requestLayout();
        }
    }

    /**
     * Get the Action Bar size in pixels.
     *
     * @return the size of the Action Bar, in pixels.
     */
    protected int getActionBarSize(Context context) {
        // We check the Theme for it's defined actionBarSize so that we get the
        // correct size
        final int[] attrs = new int[]{
                android.R.attr.actionBarSize
        };
        final TypedArray values = context.getTheme().obtainStyledAttributes(attrs);
        try {
            // Yields 0 when the theme defines no actionBarSize.
            return values.getDimensionPixelSize(0, 0);
        } finally {
            // Recycled in finally so the TypedArray is released even if the lookup throws.
            values.recycle();
        }
    }
}
