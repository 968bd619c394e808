/*
 * Places children left to right and wraps to a new row when the next child would pass the right
 * padding. onMeasure does all the placement, storing each child's rectangle and row in the layouts
 * map; onLayout only applies those rectangles, so it depends on a measure pass having run first.
 * Within a row, children are bottom-aligned under the tallest one. A child's horizontal spacing is
 * added after it. The vertical gap between rows comes from the child that starts the new row.
 */
package com.zenmevia.android.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class FlowLayout extends ViewGroup
{
    /**
     * A stored rectangle in this view's coordinates, plus its row number, so that later taller
     * children can shift the row down.
     */
    private class Layout
    {
        int row, l, t, r, b;
        
        public Layout(int row, int l, int t, int r, int b) {
            this.row = row;
            this.l = l;
            this.t = t;
            this.r = r;
            this.b = b;
        }
    }
    
    /**
     * Rebuilt on every onMeasure; children without an entry, such as GONE ones, are skipped by
     * onLayout.
     */
    private HashMap<View, Layout> layouts = new HashMap<View, Layout>();
    
    /**
     * The width and height are passed as 0 and never read; onMeasure always measures children
     * against the inner width with AT_MOST.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams
    {
        public final int horizontalSpacing;
        public final int verticalSpacing;
        
        public LayoutParams(int horizontalSpacing, int verticalSpacing) {
            super(0, 0);
            this.horizontalSpacing = horizontalSpacing;
            this.verticalSpacing = verticalSpacing;
        }
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returning false for other params makes ViewGroup replace them through generateLayoutParams
     * when a child is added.
     */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams layoutParams) {
        return layoutParams instanceof FlowLayout.LayoutParams;
    }
    
    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(1, 1);
    }
    
    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams layoutParams) {
        // Other params, such as those of children inflated from XML, get the default spacing.
        return generateDefaultLayoutParams();
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            Layout layout = layouts.get(child);
            if (layout != null) {
                child.layout(layout.l, layout.t, layout.r, layout.b);  
            }
        }
    }
    
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        layouts.clear();
        int r = 0;
        int rowHeight = 0;
        int rowNumber = 0;
        
        final int maxH = MeasureSpec.getSize(heightMeasureSpec);
        final int w = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        final int h = maxH - getPaddingTop() - getPaddingBottom();
        
        final int count = getChildCount();
        int childL = getPaddingLeft();
        int childT = getPaddingTop();
        
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // Children may be as tall as the inner height when the parent gives an AT_MOST bound;
        // under EXACTLY or UNSPECIFIED they are measured with no height limit.
        final int heightMeasureSpec2 = heightMode == MeasureSpec.AT_MOST
                ? MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        
        for (int i = 0; i < count; i++) 
        {
            View child = getChildAt(i);
            
            if (child.getVisibility() == GONE) {
                continue;
            }
            
            child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), heightMeasureSpec2);
            
            LayoutParams flowLayoutParams = (LayoutParams) child.getLayoutParams();
            
            final int verticalSpacing = flowLayoutParams.verticalSpacing;
            final int horizontalSpacing = flowLayoutParams.horizontalSpacing;
            final int childW = child.getMeasuredWidth();
            final int childH = child.getMeasuredHeight();
            
            if (i == 0) { 
                rowHeight = childH;
            }
            
            // A child that would pass the right padding goes on a new row; a child wider than the
            // whole row still goes on its own row and may overflow.
            if (childL + childW > w + getPaddingLeft()) {
                // For example, width 300 with no padding and children 120 wide with spacing 10:
                // two sit at x 0 and 130. A third would end at 380, so it starts a new row at x 0,
                // rowHeight plus verticalSpacing lower.
                childT += rowHeight + verticalSpacing;
                childL = getPaddingLeft();
                rowNumber++;
                
                rowHeight = 0;
            } 
            // Widest right edge so far, which becomes the measured width once right padding is
            // added.
            r = Math.max(r, childL + childW);
            
            // a taller child pushes the already placed children of its row down
            if (childH > rowHeight) {
                // For example, if the row holds a 40-high child at t 0 and a 60-high child
                // arrives, a diff of 20 moves the first child to t 20, b 60, so both end at the
                // row's bottom.
                int diff = childH - rowHeight;
                rowHeight = childH;
                Collection<Layout> values = layouts.values();
                Iterator<Layout> iter = values.iterator();
                
                while (iter.hasNext()) {
                    Layout viewLayout = iter.next();
                    if (viewLayout.row == rowNumber) {
                        viewLayout.t += diff;
                        viewLayout.b += diff;
                    }
                }
            }
            
            rowHeight = Math.max(rowHeight, childH);
            
            // Bottom-aligns the child within the row's current height.
            int t = childT + rowHeight - childH;
            int b = t + childH;
            
            layouts.put(child, new Layout(rowNumber, childL, t, childL + childW, b));
            
            childL += childW + horizontalSpacing;
        }
        
        // Measured height is the spec size for EXACTLY, the content height for UNSPECIFIED, and
        // the smaller of the two for AT_MOST. Content height is the last row's top, which already
        // includes the top padding, plus its height and the bottom padding.
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode2 = MeasureSpec.getMode(heightMeasureSpec);
        
        if (heightMode2 == MeasureSpec.UNSPECIFIED) {
            heightSize = childT + rowHeight + getPaddingBottom();
        }
        else if (heightMode2 == MeasureSpec.AT_MOST){
            if (childT + rowHeight + getPaddingBottom() < heightSize) {
                heightSize = childT + rowHeight + getPaddingBottom();
            }
        }
        
        setMeasuredDimension(resolveSize(r + getPaddingRight(), widthMeasureSpec), heightSize);
    }
}
