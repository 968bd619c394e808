/*
 * Wraps another ListAdapter and passes its data, view type, enabled-state and observer calls
 * straight through. The only change it makes is restyling the views the wrapped adapter returns.
 * After applyTheme supplies a theme, each row's title and summary get the theme's preference list
 * styles. A category header instead has the style applied to the whole row. Without a theme, rows
 * pass through unchanged.
 */
package com.zenmevia.android.lib.theme;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.zenmevia.android.lib.R;

public class ThemeablePreferenceListAdapter extends BaseAdapter implements Themeable
{
    private ListAdapter parentAdapter = null;
    private MysmsTheme theme;
    
    public ThemeablePreferenceListAdapter(ListAdapter parentAdapter)
    {
        this.parentAdapter = parentAdapter;
    }

    @Override
    public int getCount()
    {
        return parentAdapter.getCount();
    }

    @Override
    public Object getItem(int position)
    {
        return parentAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position)
    {
        return parentAdapter.getItemId(position);
    }
    
    @Override
    public int getItemViewType(int position)
    {
        return parentAdapter.getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // The wrapped adapter creates or recycles the view. Styling follows on every call, so
        // recycled rows also pick up the current theme.
        View ret = parentAdapter.getView(position, convertView, parent);
        
        if (theme != null)
        {
            // A category header is itself a TextView with the id android.R.id.title. Ordinary rows
            // hold separate title and summary children, and either may be missing.
            if (ret.getId() == android.R.id.title && ret instanceof TextView)
            {
                // category titles
                theme.applyStyle(ret, R.attr.preferenceListItemCategoryTitleStyle, R.styleable.preferenceListItem, true);
            }
            else
            {
                TextView title = (TextView) ret.findViewById(android.R.id.title);
                TextView summary = (TextView) ret.findViewById(android.R.id.summary);
                
                if (title != null)
                {
                    theme.applyStyle(title, R.attr.preferenceListItemTitleStyle, R.styleable.preferenceListItem, true);
                }
                if (summary != null)
                {
                    theme.applyStyle(summary, R.attr.preferenceListItemSummaryStyle, R.styleable.preferenceListItem, true);
                }
            }
        }
        
        return ret;
    }

    @Override
    public int getViewTypeCount()
    {
        return parentAdapter.getViewTypeCount();
    }

    @Override
    public boolean hasStableIds()
    {
        return parentAdapter.hasStableIds();
    }

    @Override
    public boolean isEmpty()
    {
        return parentAdapter.isEmpty();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer)
    {
        // Observers are registered on the wrapped adapter, so its change notifications reach the
        // list directly.
        parentAdapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer)
    {
        parentAdapter.unregisterDataSetObserver(observer);
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return parentAdapter.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position)
    {
         return parentAdapter.isEnabled(position);
    }

    @Override
    public void applyTheme(MysmsTheme theme)
    {
        // Only stores the theme. Rows already on screen keep their old styling until getView runs
        // for them again.
        this.theme = theme;
    }

}
