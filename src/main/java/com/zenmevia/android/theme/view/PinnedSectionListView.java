/*
 * Draws a copy of the current section header over the list after the children are drawn.
 * dispatchDraw calls updatePinnedView on every frame. That method walks back from the first
 * visible position to the nearest pinned row, builds and lays out that row's view only when the
 * section changes, and works out how far the next visible header pushes it up. A DataSetObserver
 * on the adapter and setAdapter both clear pinnedPosition so the cached view is rebuilt.
 */
package com.zenmevia.android.theme.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView that keeps the header of the section at the top on screen while its rows scroll
 * past. Rows whose view type the adapter reports as pinned start a section; the next section's
 * header pushes the pinned one up out of the way.
 */
public class PinnedSectionListView extends ListView
{
    public interface PinnedSectionListAdapter extends ListAdapter
    {
        boolean isItemViewTypePinned(int viewType);
    }

    /**
     * A separate view made by getView with no convertView; it is never added as a child, only
     * drawn.
     */
    private View pinnedView;
    /**
     * Adapter position of the section shown by pinnedView; -1 forces a rebuild.
     */
    private int pinnedPosition = -1;
    /**
     * Zero, or a negative shift applied while the next header overlaps the pinned one.
     */
    private int pinnedOffset;

    private final DataSetObserver dataSetObserver = new DataSetObserver()
    {
        @Override
        public void onChanged()
        {
            // The header at a position may show other data now.
            pinnedPosition = -1;
        }

        @Override
        public void onInvalidated()
        {
            pinnedPosition = -1;
        }
    };

    public PinnedSectionListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Background drawn behind the pinned header, so the rows passing under it do not show
     * through; null draws none.
     */
    public Drawable getPinnedBackground()
    {
        return null;
    }

    @Override
    public void setAdapter(ListAdapter adapter)
    {
        ListAdapter oldAdapter = getAdapter();
        if (oldAdapter != null)
        {
            // Unregistering from the previous adapter stops its changes from resetting this list's
            // pin.
            oldAdapter.unregisterDataSetObserver(dataSetObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null)
        {
            // Registered on getAdapter(), the possibly header-wrapped adapter the list holds,
            // which is also the one the unregister above uses.
            getAdapter().registerDataSetObserver(dataSetObserver);
        }
        pinnedPosition = -1;
        pinnedView = null;
    }

    private PinnedSectionListAdapter getPinnedSectionAdapter()
    {
        ListAdapter adapter = getAdapter();
        if (adapter instanceof HeaderViewListAdapter)
        {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        // Null when the adapter does not mark pinned types; then nothing is pinned.
        return adapter instanceof PinnedSectionListAdapter ? (PinnedSectionListAdapter) adapter : null;
    }

    private boolean isPinned(PinnedSectionListAdapter sectionAdapter, int position)
    {
        // The list's own adapter is asked for the type, so header and footer rows are never pinned.
        int viewType = getAdapter().getItemViewType(position);
        return viewType >= 0 && sectionAdapter.isItemViewTypePinned(viewType);
    }

    private void updatePinnedView()
    {
        PinnedSectionListAdapter sectionAdapter = getPinnedSectionAdapter();
        int first = getFirstVisiblePosition();
        // No pin for an empty list, for an adapter without pinned types, or while the first
        // visible position lies beyond the adapter's current count.
        if (sectionAdapter == null || getChildCount() == 0 || first >= getAdapter().getCount())
        {
            pinnedView = null;
            return;
        }

        int section = first;
        // With headers at 0 and 5 and first visible position 7, the walk stops at 5.
        while (section >= 0 && !isPinned(sectionAdapter, section))
        {
            section--;
        }
        // Nothing to pin above the first section, nor while its header is still in place.
        if (section < 0 || (section == first && getChildAt(0).getTop() >= getListPaddingTop()))
        {
            pinnedView = null;
            return;
        }

        // Rebuilt only when the section changes or after a reset, so scrolling within one section
        // reuses the same view.
        if (section != pinnedPosition || pinnedView == null)
        {
            pinnedView = getAdapter().getView(section, null, this);
            Drawable background = getPinnedBackground();
            if (background != null)
            {
                pinnedView.setBackgroundDrawable(background);
            }
            // Measured to the list's inner width with free height, then laid out at the origin;
            // dispatchDraw translates it into place.
            int width = getWidth() - getListPaddingLeft() - getListPaddingRight();
            pinnedView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            pinnedView.layout(0, 0, pinnedView.getMeasuredWidth(), pinnedView.getMeasuredHeight());
            pinnedPosition = section;
        }

        // The next visible section header pushes the pinned one up.
        pinnedOffset = 0;
        for (int i = 1; i < getChildCount(); i++)
        {
            if (isPinned(sectionAdapter, first + i))
            {
                int nextTop = getChildAt(i).getTop() - getListPaddingTop();
                // A pinned header 40 px high with the next header 25 px below the top padding
                // gives an offset of 25 - 40 = -15, so the pinned header is drawn 15 px higher.
                if (nextTop < pinnedView.getHeight())
                {
                    pinnedOffset = nextTop - pinnedView.getHeight();
                }
                break;
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        // Drawn after the children so the pinned copy covers the rows beneath it.
        super.dispatchDraw(canvas);

        updatePinnedView();
        if (pinnedView != null)
        {
            canvas.save();
            // Clipped inside the side and top padding, so a header pushed up disappears at the top
            // edge instead of drawing over the padding.
            canvas.clipRect(getListPaddingLeft(), getListPaddingTop(), getWidth() - getListPaddingRight(), getHeight());
            canvas.translate(getListPaddingLeft(), getListPaddingTop() + pinnedOffset);
            pinnedView.draw(canvas);
            canvas.restore();
        }
    }
}
