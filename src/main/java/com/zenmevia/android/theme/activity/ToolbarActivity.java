/*
 * Sets up AppCompat activities so that inflated views and resources follow the app's theme.
 * onCreate installs CustomLayoutInflaterFactory before AppCompat's own setup. getResources lazily
 * wraps the base resources in one CustomResources that is kept for the activity's life.
 * initToolbar, called after setContentView, finds the toolbar, makes it the support action bar and
 * themes it, and onPostCreate themes it a second time through ThemeUtil.
 */
package com.zenmevia.android.theme.activity;

import android.content.res.Resources;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.LayoutInflaterCompat;

import com.zenmevia.android.theme.CustomLayoutInflaterFactory;
import com.zenmevia.android.theme.CustomResources;
import com.zenmevia.android.theme.R;
import com.zenmevia.android.theme.util.ThemeUtil;

/**
 * AppCompat activity whose layout holds a Toolbar with id toolbar, used as the support action bar
 * and colored from the active theme. Colors read through getResources and the views it inflates
 * take the theme preferences' values.
 */
public class ToolbarActivity extends AppCompatActivity {
	private Toolbar toolbar;
	private CustomResources resources;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate: AppCompat then keeps this factory, which hands every view to
		// AppCompat first and re-applies the theme colors afterwards.
		LayoutInflaterCompat.setFactory2(getLayoutInflater(), new CustomLayoutInflaterFactory(getDelegate()));
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The navigation button exists only once the subclass enabled home-as-up in onCreate.
		ThemeUtil.themeToolBarLate(this);
	}

	@Override
	public Resources getResources() {
		// Created on first use from the base resources' display metrics and configuration, then
		// reused; nothing here rebuilds it after a configuration change.
		if (resources == null) {
			Resources base = super.getResources();
			resources = new CustomResources(this, base.getDisplayMetrics(), base.getConfiguration());
		}
		return resources;
	}

	public Toolbar getToolbar() {
		// Null until initToolbar has run.
		return toolbar;
	}

	/**
	 * Same as initToolbar(true): the status bar takes the theme's status bar color.
	 */
	protected void initToolbar() {
		initToolbar(true);
	}

	/**
	 * Call after setContentView. When colored is false the status bar is left transparent.
	 */
	protected void initToolbar(boolean colored) {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// Runs after setSupportActionBar, so ThemeUtil finds the toolbar already installed as the
		// action bar.
		ThemeUtil.themeToolBar(this, colored);
	}
}
