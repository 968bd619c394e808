package com.zenmevia.android.sms.util.connectors;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * An abstract TouchListView adapter.
 * Implement this for your list.
 * @param <T> The type of the row data.
 */
public abstract class TouchListAdapter<T> extends BaseAdapter {

	/** Primary dataset */
	private List<T> data = new ArrayList<T>();
	/** Cache of stagnant views */
	private List<View> items = new ArrayList<View>();
	/** Base {@link ListView} used by this adapter */
	private ListView listView;
	
	public TouchListAdapter(Context context, ListView listView) {
		this.listView = listView;
	}
	
	/**
	 * Replace the current dataset with the provided one.
	 * @param objects The new data
	 */
	public void setData(List<T> objects) {
		// Every view is built up front and kept, so getView never reuses convertView.
		data.clear();
		items.clear();
		
		data.addAll(objects);
		
		// Cache all views if possible
		for (int i = 0; i < objects.size(); i++) {
			// Right now, we're just saving all views
			items.add(createView(listView, i, objects.get(i)));
		}
		notifyDataSetChanged();
	}
	
	/**
	 * @return A copy of the items in the current dataset.
	 */
	public List<T> getData() {
		return new ArrayList<T>(data);
	}
	
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public T getItem(int position) {
		return data.get(position);
	}
	
	/**
	 * Remove the specified object and its cached view from the dataset.
	 * @param object Object to remove
	 */
	public void remove(T object) {
		// If the object is missing, indexOf gives -1 and the remove throws. Like insert, this
		// notifies the list.
		int pos = data.indexOf(object);

		data.remove(pos);
		items.remove(pos);
		notifyDataSetChanged();
	}
	
	public void insert(T object, int index) {
		data.add(index, object);
		
		items.add(index, createView(listView, index, object));

		// Inserting shifts later rows, so every cached view is told its new position.
		for (int i = 0; i < getCount(); i++) {
			updatePosition(getViewAt(i), i);
		}
		notifyDataSetChanged();
	}
	
	public View getViewAt(int position) {
		return items.get(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getViewAt(position);
	}
	
	/**
	 * Creates a new row for the list, at the specified position, with the specified dataRow. 
	 * @param position The position in the list where the row will appear
	 * @return The created View
	 */
	public View createView(int position) {
		return createView(listView, position, getItem(position));
	}
	
	/**
	 * Create a row for the list
	 * @param pos The position in the list where the row will appear
	 * @param dataRow The data object with which to initialize the row
	 */
	protected abstract View createView(ListView listView, int pos, T dataRow);
	
	/**
	 * Update an existing view at the specified position in the list.
	 * @param view The View to adjust
	 * @param position The position at which the View will appear
	 */
	public abstract void updatePosition(View view, int position);
	
}
