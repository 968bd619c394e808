/*
 * Adapter that keeps a list of prebuilt views alongside its data, so getView returns the stored
 * view for a position instead of inflating or recycling one. Subclasses build each row in
 * createView and refresh position-dependent state in updatePosition. Both lists must change
 * together: setData rebuilds every view, while insert adds one view and then renumbers all rows.
 */
package com.zenmevia.android.lib.util.connectors;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

abstract public class TouchListAdapter<T> extends BaseAdapter {

    private List<View> items = new ArrayList<View>();
    private List<T> data = new ArrayList<T>();
    private ListView listView;

    public TouchListAdapter(final Context context, final ListView listView) {
        this.listView = listView;
    }

    abstract protected View createView(ListView list, int pos, T data);

    abstract public void updatePosition(View v, int pos);

    public View createView(int pos) {
        return createView(listView, pos, getItem(pos));
    }

    public int getCount() {
        return data.size();
    }

    /**
     * Returns a copy, so callers can change the list without altering the adapter.
     */
    public List<T> getData() {
        return new ArrayList<T>(data);
    }

    public T getItem(int pos) {
        return data.get(pos);
    }

    /**
     * Ids are positions, so they shift when items are inserted or removed.
     */
    public long getItemId(int pos) {
        return pos;
    }

    /**
     * convertView is ignored, and each position always gets the view created for it in items.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getViewAt(position);
    }

    public View getViewAt(int pos) {
        return items.get(pos);
    }

    public void insert(T s, int index) {
        data.add(index, s);
        items.add(index, createView(listView, index, s));

        for (int i = 0; i < getCount(); i++) {
            updatePosition(getViewAt(i), i);
        }

        notifyDataSetChanged();
    }

    /**
     * Removing an item not in the data throws, as indexOf gives -1; like insert, it notifies the
     * list, but it does not update positions.
     */
    public void remove(T s) {
        int index = data.indexOf(s);
        data.remove(index);
        items.remove(index);
        notifyDataSetChanged();
    }

    public void setData(List<T> data) {
        this.data.clear();
        items.clear();
        this.data.addAll(data);
        for (int i = 0; i < data.size(); i++) {
            items.add(createView(listView, i, data.get(i)));
        }
        notifyDataSetChanged();
    }
}
