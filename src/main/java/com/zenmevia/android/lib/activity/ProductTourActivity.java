package com.zenmevia.android.lib.activity;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.util.SubscriptionUtil;
import com.zenmevia.android.theme.activity.ThemedActivity;

/**
 * Pages through the layouts of product_tour_layouts; each page shown is stored as seen under its
 * id from product_tour_page_ids. OK moves on and closes the tour on the last page, skip closes it
 * at once. Without pages the tour closes right away. Opened with from_registration, the end of
 * the tour leads on to the subscription screen when subscription_in_product_tour is set.
 */
public class ProductTourActivity extends ThemedActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

    private int[] pageLayouts;
    private int[] pageIds;
    private ViewPager pager;
    private LinearLayout indicatorLayout;
    private Button ok;
    private Button skip;

    private class ProductTourAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pageLayouts.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = LayoutInflater.from(ProductTourActivity.this).inflate(pageLayouts[position], container, false);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    private void finishTour() {
        if (getIntent().getBooleanExtra("from_registration", false)
                && getResources().getBoolean(R.bool.subscription_in_product_tour)
                && SubscriptionUtil.getInstance().isSubscriptionEnabled()
                && SubscriptionUtil.getInstance().isSubscriptionBuyAllowed()) {
            Intent intent = new Intent(this, SubscriptionActivity.class);
            intent.putExtra("log_source", "product-tour");
            startActivity(intent);
        }

        setResult(RESULT_OK);
        finish();
    }

    private void showPage(int position) {
        if (position < pageIds.length) {
            App.getAccountPreferences().setProductTourLastSeenTime(pageIds[position], System.currentTimeMillis());
        }

        indicatorLayout.removeAllViews();
        for (int i = 0; i < pageLayouts.length; i++) {
            ImageView dot = new ImageView(this);
            dot.setImageResource(i == position ? R.drawable.indicator_active : R.drawable.indicator);
            dot.setPadding(4, 4, 4, 4);
            indicatorLayout.addView(dot);
        }

        skip.setVisibility(position < pageLayouts.length - 1 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onClick(View view) {
        if (view.equals(ok) && pager.getCurrentItem() < pageLayouts.length - 1) {
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        } else {
            finishTour();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TypedArray layouts = getResources().obtainTypedArray(R.array.product_tour_layouts);
        pageLayouts = new int[layouts.length()];
        for (int i = 0; i < pageLayouts.length; i++) {
            pageLayouts[i] = layouts.getResourceId(i, 0);
        }
        layouts.recycle();
        pageIds = getResources().getIntArray(R.array.product_tour_page_ids);

        if (pageLayouts.length == 0) {
            finishTour();
            return;
        }

        setContentView(R.layout.product_tour_activity);

        indicatorLayout = (LinearLayout) findViewById(R.id.indicatorLayout);
        ok = (Button) findViewById(R.id.ok);
        ok.setOnClickListener(this);
        skip = (Button) findViewById(R.id.skip);
        skip.setOnClickListener(this);

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new ProductTourAdapter());
        pager.addOnPageChangeListener(this);
        showPage(0);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        showPage(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
