/*
 * List of blacklist entries in two sections, each headed by a separator only when it has entries:
 * entries loaded as type 0 come under the blocked heading, then type 1 under the sync heading.
 * update rebuilds the items from BlacklistUtil and invalidates the adapter, and it runs after
 * deletes and after a type change. Tapping an entry opens a dialog that moves it to either type.
 * The contextual mode set up through IcsUtil mirrors check changes onto the items and visible rows
 * and deletes every checked entry.
 */
package com.zenmevia.android.lib.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.contact.BlacklistItem;
import com.zenmevia.android.lib.util.AlertUtil;
import com.zenmevia.android.lib.util.BlacklistUtil;
import com.zenmevia.android.lib.util.ics.IcsUtil;

import java.util.ArrayList;
import java.util.Collection;

public class BlacklistView extends ListView implements AdapterView.OnItemClickListener {

	/**
	 * Separators and entries in display order; the adapter, the click handler and the contextual
	 * listener all index into it by list position.
	 */
	private ArrayList<ListItem> items = new ArrayList<ListItem>();
	private BlacklistAdapter adapter;
	private IcsUtil.ContextualActionListener listener = null;
	
	private interface ListItem {
		
		static enum ListType {
			ITEM,
			SEPARATOR_SYNC,
			SEPARATOR_BLOCKED
		}
		
		public ListType getListType();		
	}
	
	public BlacklistView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	private void initActionBar() {		
		
		this.listener = new IcsUtil.ContextualActionListener() {
			@Override
			public void updateMenu() {
			}
			
			// Only attached rows exist as child views, so this scans them for a matching search
			// string; rows off screen pick up the state in getView.
			public void updateItemCheckedState(BlacklistItem item) {
				for (int i = 0; i < BlacklistView.this.getChildCount(); i++) {
					View child = BlacklistView.this.getChildAt(i);
					if (child != null && child instanceof BlacklistItemView) {
						BlacklistItemView itemView = (BlacklistItemView) child;
						if (itemView.getBlacklistListItem().getMsisdnSearch().equals(item.getMsisdnSearch())) {
							itemView.updateCheckedState();
						}
					}
				}	
			}
			
			@Override
			public void onActionItemClicked(MenuItem item) {
				// Deletes every checked entry, then rebuilds the list.
				if (item.getItemId() == R.id.delete) {
				
					// loop through selected items and delete them
					for (int i = 0; i < adapter.getCount(); i++) {
						
						ListItem listItem = (ListItem) adapter.getItem(i);
						
						if (listItem.getListType() == ListItem.ListType.ITEM) {
						
							BlacklistListItem blacklistListItem = (BlacklistListItem) listItem;
							
							if (blacklistListItem.isChecked()) {
								BlacklistUtil.delete(blacklistListItem.getMsisdnSearch());
							}
						}
					}
					
					// update returns the new item count, separators included, so zero means both
					// sections are empty; only then is the broadcast sent, restricted to this
					// app's package.
					if (BlacklistView.this.update() == 0) {
						Context context = BlacklistView.this.getContext();
						Intent intent = new Intent("com.zenmevia.android.lib.INTENT_BLACKLIST_UPDATED");							
						intent.setPackage(context.getPackageName());
						context.sendBroadcast(intent, null);
					}					
				}
			}
			
			@Override
			public void onDestroy() {
				
				// deselect all selected items
				for (int i = 0; i < adapter.getCount(); i++) {
					
					// Rebuilt items start unchecked anyway, but after cancelling without a delete
					// this clears the flags on the current items.
					ListItem listItem = (ListItem) adapter.getItem(i);
					
					if (listItem != null && listItem.getListType() == ListItem.ListType.ITEM) {
						BlacklistListItem blacklistListItem = (BlacklistListItem) listItem;
						blacklistListItem.setChecked(false);													
					}
				}
			}
			
		    @Override
		    public void onItemCheckedStateChanged(int position, long id, boolean checked) {
		    	ListItem listItem = (ListItem) adapter.getItem(position);
		    	
		    	// Checks reported for separator positions are ignored.
		    	if (listItem != null && listItem.getListType() == ListItem.ListType.ITEM) {
			    	BlacklistListItem blacklistListItem = (BlacklistListItem)listItem;
			    	blacklistListItem.setChecked(checked);
			    	
			    	updateItemCheckedState(blacklistListItem);
		    	}
		    }    	
		};
		
		// initiate contextual menu 
		IcsUtil.getInstance(this.getContext()).createContextualMenu(this, R.menu.blacklist_activity_context, this.listener);
	}
	
	@Override
    public void onFinishInflate() {
		super.onFinishInflate();
		
        // change background color from default black to transparent
		this.setCacheColorHint(this.getResources().getColor(android.R.color.transparent));
		this.setBackgroundResource(android.R.color.transparent);
			
		// Created before initActionBar because every contextual callback reads the adapter.
		this.adapter = new BlacklistAdapter();
		this.setFastScrollEnabled(true);
		this.setAdapter(this.adapter);
		this.setOnItemClickListener(this);
		
		// init contextual action bar
		this.initActionBar();
	}	
	
	/**
	 * Checked state lives only on this object, and update creates new ones, so checks do not
	 * survive a rebuild.
	 */
	public class BlacklistListItem extends BlacklistItem implements ListItem {
		boolean checked;	
		
		public ListType getListType() {
			return ListType.ITEM;
		}		
		
		public boolean isChecked() {
			return checked;
		}
		
		public void setChecked(boolean checked) {
			this.checked = checked;
		}
	}
	
	private class SeperatorListItem implements ListItem {
		
		ListType listType;
		
		public SeperatorListItem(ListType listType) {
			this.listType = listType;
		}
		
		public ListType getListType() {
			return this.listType;
		}		
	}
	
	private class BlacklistAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ListItem listItem = items.get(position);
			
			if (listItem.getListType() == ListItem.ListType.ITEM) {
				
				// The adapter reports one view type, so a recycled view may be a separator view;
				// it is re-inflated unless it is already an item row.
				if (convertView == null || !(convertView instanceof BlacklistItemView)) {				
					convertView = LayoutInflater.from(getContext()).inflate(R.layout.blacklist_item_view, parent, false);
				}
			
				BlacklistItemView itemView = (BlacklistItemView) convertView;
				itemView.setBlacklistListItem((BlacklistListItem)listItem);
				// Called after the item is set so a recycled row shows this item's checked state
				// rather than the old one.
				itemView.updateCheckedState();
				
			}
			else {
				// Any view that is not an item row is assumed to be a ListCategoryView.
				if (convertView == null || convertView instanceof BlacklistItemView) {
					convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_category_view, parent, false);
				}
				
				ListCategoryView categoryValues = (ListCategoryView)convertView;
				categoryValues.setText(listItem.getListType() == ListItem.ListType.SEPARATOR_BLOCKED ? 
					getResources().getString(R.string.blacklist_activity_category_blocked) :  
					getResources().getString(R.string.blacklist_activity_category_sync));					
			}

	
			return convertView;
		}		
	}

	public int update() {
		
		this.items.clear();
		
		// Type 0 entries are listed under the blocked heading, the same type the dialog's block
		// button writes.
		Collection<BlacklistItem> blockedItems = BlacklistUtil.load(0);
		
		// add seperator if we have at least one blocked item
		if (blockedItems.size() > 0) {
			this.items.add(new SeperatorListItem(ListItem.ListType.SEPARATOR_BLOCKED));
		}
		
		// Only the search string and type are copied, so every rebuilt entry starts unchecked.
		// Example: two blocked and no sync entries give a separator plus two entries, three items
		// in all.
		for (BlacklistItem blacklistItem : blockedItems) {
			BlacklistListItem item = new BlacklistListItem();
			item.setMsisdnSearch(blacklistItem.getMsisdnSearch());
			item.setType(blacklistItem.getType());
			this.items.add(item);
		}
		
		Collection<BlacklistItem> syncItems = BlacklistUtil.load(1);
		
		// add seperator if we have at least one sync item
		if (syncItems.size() > 0) {
			this.items.add(new SeperatorListItem(ListItem.ListType.SEPARATOR_SYNC));
		}
				
		for (BlacklistItem item : syncItems) {
			BlacklistListItem blacklistListItem = new BlacklistListItem();
			blacklistListItem.setMsisdnSearch(item.getMsisdnSearch());
			blacklistListItem.setType(item.getType());
			this.items.add(blacklistListItem);
		}
		
		this.adapter.notifyDataSetInvalidated();
		
		return this.items.size();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// Declared final so the dialog's button callbacks can read it after this method returns.
		final ListItem listItem = this.items.get(position);
		
		if (listItem == null || listItem.getListType() != ListItem.ListType.ITEM) {
			return;
		}
		
		AlertUtil.createThemedDialog(parent.getContext(), R.string.blacklist_contacts_dialog_select_type_title, R.string.blacklist_contacts_dialog_select_type_message, false)
		.setPositiveButton(R.string.blacklist_contacts_dialog_select_type_block, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Block writes type 0 and sync writes type 1; each then rebuilds the list so the
				// entry moves to its new section.
				BlacklistUtil.update(((BlacklistListItem)listItem).getMsisdnSearch(), 0);
				update();
			}
		}).setNegativeButton(R.string.blacklist_contacts_dialog_select_type_sync, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				BlacklistUtil.update(((BlacklistListItem)listItem).getMsisdnSearch(), 1);
				update();
			}
		}).show();
	}
}
