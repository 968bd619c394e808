/*
 * Contract for an indicator bound to a ViewPager that also hears the pager's page changes, with
 * hooks for a theme, the current item and an extra listener.
 */
package com.zenmevia.android.lib.view;

import androidx.viewpager.widget.ViewPager;

import com.zenmevia.android.lib.theme.MysmsTheme;

public interface PageIndicator extends ViewPager.OnPageChangeListener
{
    void applyTheme(MysmsTheme theme);
    
    void setViewPager(ViewPager view);
    
    void setViewPager(ViewPager view, int initialPosition);
    
    void notifyDataSetChanged();
    
    void setCurrentItem(int item);

    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}
