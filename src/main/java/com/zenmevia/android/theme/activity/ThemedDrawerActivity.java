/*
 * Adds a navigation drawer to a themed activity. initDrawer connects a DrawerLayout to an
 * ActionBarDrawerToggle on the toolbar. The toggle's callbacks use drawerClosed to turn drawer
 * state changes into one start-opening event and one closed event per cycle for the
 * DrawerListener. onInitDrawerListView then builds the header through NavigationDrawerInitializer
 * and sets the row adapter and the item click listener; redrawDrawer refreshes both later. The
 * toggle is synced again in onPostCreate and told about configuration changes, and both steps are
 * skipped while initDrawer has not run.
 */
package com.zenmevia.android.theme.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import com.zenmevia.android.theme.R;

/**
 * Themed activity with a navigation drawer: a DrawerLayout toggled from the toolbar, whose list
 * (id drawerList) starts with the user header of NavigationDrawerInitializer followed by the
 * subclass's menu rows. Clicks on the rows go to onItemClick, clicks on the header to the
 * Callback methods.
 */
public abstract class ThemedDrawerActivity extends ThemedActivity implements NavigationDrawerInitializer.Callback,
		AdapterView.OnItemClickListener {

	public interface DrawerListener {
		void onDrawerClosed();

		void onDrawerStartOpening();
	}

	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;
	private ListView drawerList;
	private ListAdapter drawerAdapter;
	/**
	 * Starts true so the first movement of the drawer counts as the start of an opening. It is set
	 * false there and set back to true only in onDrawerClosed.
	 */
	private boolean drawerClosed = true;

	/**
	 * Call after setContentView and initToolbar. drawerLayoutId is the id of the DrawerLayout in
	 * the content view; it is also handed on to onInitDrawerListView.
	 */
	protected void initDrawer(int drawerLayoutId, final DrawerListener listener) {
		drawerLayout = (DrawerLayout) findViewById(drawerLayoutId);
		drawerList = (ListView) findViewById(R.id.drawerList);

		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, getToolbar(), R.string.open_drawer_text,
				R.string.close_drawer_text) {
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				drawerClosed = true;
				listener.onDrawerClosed();
			}

			@Override
			public void onDrawerStateChanged(int newState) {
				super.onDrawerStateChanged(newState);
				// Reported once per opening, when a closed drawer starts to move.
				if (newState != DrawerLayout.STATE_IDLE && drawerClosed) {
					drawerClosed = false;
					listener.onDrawerStartOpening();
				}
			}
		};
		drawerLayout.addDrawerListener(drawerToggle);
		// Matches the toggle's icon to the drawer's current open state; onPostCreate does this
		// again later.
		drawerToggle.syncState();

		// Starts with an empty DrawerData and a null adapter, so the list holds only what
		// NavigationDrawerInitializer adds until an override passes rows.
		onInitDrawerListView(drawerLayoutId, new DrawerData(), null);
	}

	/**
	 * Fills the drawer list: the user header from drawerData, then the rows of adapter. Subclasses
	 * fill drawerData and pass their own adapter before calling this.
	 */
	protected void onInitDrawerListView(int drawerTag, DrawerData drawerData, ListAdapter adapter) {
		new NavigationDrawerInitializer(this, drawerData, this).initDrawerListView(drawerList);

		// Kept so redrawDrawer can notify it. The initializer runs first, so anything it adds to
		// the list is in place before the adapter is set.
		drawerAdapter = adapter;
		drawerList.setAdapter(adapter);
		drawerList.setOnItemClickListener(this);
	}

	/**
	 * Shows the header values of drawerData again and rebinds the rows.
	 */
	public void redrawDrawer(DrawerData drawerData) {
		// Before initDrawer has run there is no list to update, so the call does nothing.
		if (drawerList == null) {
			return;
		}

		new NavigationDrawerInitializer(this, drawerData, this).updateListView(drawerList);

		// Only a BaseAdapter can be told that its data changed; any other adapter, or null, is
		// left as it is.
		if (drawerAdapter instanceof BaseAdapter) {
			((BaseAdapter) drawerAdapter).notifyDataSetChanged();
		}
	}

	public void closeDrawer() {
		if (drawerLayout != null) {
			drawerLayout.closeDrawers();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Null until initDrawer runs, so activities that never set up a drawer skip this.
		if (drawerToggle != null) {
			drawerToggle.syncState();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (drawerToggle != null) {
			drawerToggle.onConfigurationChanged(newConfig);
		}
	}
}
