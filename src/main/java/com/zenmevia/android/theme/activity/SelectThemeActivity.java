/*
 * Lists the themes read by ThemeParser and paints each row in that theme's colors. Tapping a row
 * activates the theme, and the edit icon, shown only on the active theme's row, opens
 * CustomizeThemeActivity for it. onItemClick saves the scroll position before activation. When an
 * INTENT_THEME_UPDATED broadcast arrives, UpdateReceiver hands that position to resetActivity and
 * clears it; the receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.zenmevia.android.theme.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmevia.android.theme.MysmsTheme;
import com.zenmevia.android.theme.R;
import com.zenmevia.android.theme.ThemePreferences;
import com.zenmevia.android.theme.util.ThemeParser;
import com.zenmevia.android.theme.util.ThemeUtil;

import java.util.ArrayList;

public class SelectThemeActivity extends ThemedActivity implements AdapterView.OnItemClickListener {
	private SelectThemeAdapter adapter;
	private ListView listView;
	private UpdateReceiver updateReceiver;
	/**
	 * Index of the first visible row, saved in onItemClick; null when no activation is pending.
	 */
	private Integer selectedPosition;
	/**
	 * Pixel offset computed alongside selectedPosition and cleared with it.
	 */
	private Integer selectedPositionY;

	/**
	 * Serves the theme list loaded once when the adapter is built; positions index straight into
	 * it.
	 */
	private class SelectThemeAdapter extends BaseAdapter {
		private ArrayList<MysmsTheme> themes;

		public SelectThemeAdapter() {
			themes = ThemeParser.loadThemesFromXml(SelectThemeActivity.this);
		}

		@Override
		public int getCount() {
			return themes.size();
		}

		@Override
		public Object getItem(int position) {
			return themes.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so clicks are resolved by position instead.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when one is given and inflates a new one only otherwise.
			if (convertView == null) {
				convertView = LayoutInflater.from(SelectThemeActivity.this).inflate(R.layout.theme_list_item_view,
						parent, false);
			}

			MysmsTheme theme = themes.get(position);

			TextView textView = (TextView) convertView.findViewById(R.id.name);
			ImageView circleTop = (ImageView) convertView.findViewById(R.id.circle_top);
			ImageView circleBottom = (ImageView) convertView.findViewById(R.id.circle_bottom);

			View background = convertView.findViewById(R.id.background);

			ImageView edit = (ImageView) convertView.findViewById(R.id.edit);
			// A new listener is set on each bind, so a recycled row always opens the theme at its
			// current position.
			edit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MysmsTheme theme = (MysmsTheme) adapter.getItem(position);
					onThemeEditClick(theme);
				}
			});

			// The edit icon appears only when this row's id equals the active theme id.
			edit.setVisibility(!theme.getId().equals(ThemePreferences.getActiveTheme(SelectThemeActivity.this)) ? View.GONE : View.VISIBLE);

			textView.setText(theme.getName());
			textView.setTextColor(theme.getActionBarTitleColor(SelectThemeActivity.this));
			edit.setImageDrawable(ThemeUtil.getTintDrawable(getResources().getDrawable(R.drawable.ic_edit),
					theme.getActionBarTitleColor(SelectThemeActivity.this)));

			background.setBackgroundColor(theme.getActionBarBackgroundColor(SelectThemeActivity.this));
			circleTop.setImageDrawable(ThemeUtil.getTintDrawable(getResources().getDrawable(R.drawable.theme_circle_top),
					theme.getWindowBackgroundColor(SelectThemeActivity.this)));
			circleBottom.setImageDrawable(ThemeUtil.getTintDrawable(
					getResources().getDrawable(R.drawable.theme_circle_bottom),
					theme.getSecondaryColor(SelectThemeActivity.this)));

			return convertView;
		}
	}

	private class UpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			resetActivity(selectedPosition, selectedPositionY);

			selectedPosition = null;
			selectedPositionY = null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.select_theme_activity);
		initToolbar();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// setup updateReceiver
		updateReceiver = new UpdateReceiver();
		registerReceiver(updateReceiver, new IntentFilter("com.zenmevia.android.lib.INTENT_THEME_UPDATED"));

		adapter = new SelectThemeAdapter();
		listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		
		// The y offset is read only together with selected_position and defaults to 0.
		if (getIntent().hasExtra("selected_position")) {
			int selectedPositionY = getIntent().getIntExtra("selected_position_y", 0);
			int selectedPosition = getIntent().getIntExtra("selected_position", 0);
			listView.setSelectionFromTop(selectedPosition, selectedPositionY);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (updateReceiver != null) unregisterReceiver(updateReceiver);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
		MysmsTheme theme = (MysmsTheme) adapter.getItem(position);

		// For the theme with id 0, overrides stored under the null id are cleared before it is
		// activated.
		if (theme.getId().equals("0")) {
			// remove overridden colors
			ThemePreferences.resetThemePreferences(this, null);
		}
		
		// save the current selected
		View v = listView.getChildAt(0);
		selectedPosition = listView.getFirstVisiblePosition();
		// Adds the first row's top to the first position times its height; with first visible 3,
		// top -20 and height 100 this gives 280. The list is non-empty when a row is clicked, so
		// child 0 exists.
		selectedPositionY = v.getTop() + (listView.getFirstVisiblePosition() * v.getHeight());

		theme.activateTheme(SelectThemeActivity.this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Passes only the theme id; CustomizeThemeActivity loads the theme from it.
	 */
	protected void onThemeEditClick(MysmsTheme theme) {
		Intent intent = new Intent(this, CustomizeThemeActivity.class);
		intent.putExtra("selected_theme_id", theme.getId());
		startActivity(intent);
	}
}
