/*
 * Shows the colors and switches of one theme in a three-group expandable list and saves each
 * change to ThemePreferences, both under the theme id and under a null id. prepareListData builds
 * the header list and the header-to-rows map, and onCheckedChanged later rebuilds the
 * message-screen rows in place through updateMessageViewItems before notifying the adapter.
 * Picking a color in onChildClick writes the override, stores the first visible list position and
 * sends INTENT_THEME_UPDATED. UpdateReceiver, registered in onCreate and unregistered in
 * onDestroy, answers that broadcast by calling resetActivity with the stored position.
 */
package com.zenmevia.android.theme.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;

import com.zenmevia.android.theme.MysmsTheme;
import com.zenmevia.android.theme.R;
import com.zenmevia.android.theme.ThemePreferences;
import com.zenmevia.android.theme.adapter.CustomizeThemeExpandableListAdapter;
import com.zenmevia.android.theme.dialog.ColorPickerDialog;
import com.zenmevia.android.theme.util.ThemeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class CustomizeThemeActivity extends ThemedActivity implements ExpandableListView.OnChildClickListener,
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * Group titles in display order. Indices 0, 1 and 2 are used directly as the action bar, main
	 * menu and message screen groups, and each title is also the key into listDataChild.
	 */
	private List<String> listDataHeader;
	/**
	 * Rows per group title, each either a CustomizeThemeItem (color row) or a
	 * CustomizeThemeItemCheck (switch row). onCheckedChanged edits the message screen list in
	 * place and then calls notifyDataSetChanged.
	 */
	private HashMap<String, List<Object>> listDataChild;
	private ExpandableListView expandListView;
	private CustomizeThemeExpandableListAdapter listAdapter;
	/**
	 * Theme id from the selected_theme_id extra; it is also the key for the per-theme preference
	 * writes.
	 */
	private String themeId;
	private UpdateReceiver updateReceiver;
	/**
	 * First visible list position, saved just before a color change is broadcast; null when no
	 * color pick is pending.
	 */
	private Integer selectedPosition;
	/**
	 * Null when no theme matches themeId, in which case prepareListData stops after adding the
	 * headers.
	 */
	private MysmsTheme theme;

	/**
	 * Color row: color is the theme's current value, and colorResId both names the color being
	 * overridden and supplies the fallback shown in the picker.
	 */
	public static class CustomizeThemeItem {
		public Integer color;
		public int colorResId;
		public String title;

		public CustomizeThemeItem(Integer color, int colorResId, String title) {
			this.color = color;
			this.colorResId = colorResId;
			this.title = title;
		}

		public Integer getColor() {
			return color;
		}

		public int getColorResId() {
			return colorResId;
		}

		public String getTitle() {
			return title;
		}
	}

	/**
	 * Switch row. The tags message_list_bubble and message_list_bubble_outline are the values
	 * onCheckedChanged compares with the button tag, and the tag is then used as the preference
	 * key.
	 */
	public static class CustomizeThemeItemCheck {
		public boolean value;
		public String tag;
		public String title;

		public CustomizeThemeItemCheck(boolean value, String tag, String title) {
			this.value = value;
			this.tag = tag;
			this.title = title;
		}

		public String getTag() {
			return tag;
		}

		public String getTitle() {
			return title;
		}

		public boolean getValue() {
			return value;
		}

		public void setValue(boolean value) {
			this.value = value;
		}
	}

	private class UpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the list position is restored, so null goes in as the second argument. Clearing
			// it afterwards keeps a later broadcast from reusing a stale position.
			resetActivity(selectedPosition, null);

			selectedPosition = null;
		}
	}

	/**
	 * Fills listDataHeader and listDataChild for themeId. A missing theme leaves all three groups
	 * without a rows entry in the map.
	 */
	private void prepareListData() {
		listDataHeader = new ArrayList<String>();
		listDataChild = new HashMap<String, List<Object>>();

		// Adding header data
		listDataHeader.add(getString(R.string.customize_theme_activity_category_actionbar));
		listDataHeader.add(getString(R.string.customize_theme_activity_category_main_menu));
		listDataHeader.add(getString(R.string.customize_theme_activity_category_message_screen));

		theme = MysmsTheme.getThemeFromId(this, themeId);

		if (theme == null) {
			return;
		}

		// Adding child data

		List<Object> actionBar = new ArrayList<Object>();
		actionBar.add(new CustomizeThemeItem(theme.getActionBarBackgroundColor(this),
				R.color.actionbar_background_color,
				getString(R.string.customize_theme_activity_item_actionbar_bg)));
		actionBar.add(new CustomizeThemeItem(theme.getActionBarTitleColor(this), R.color.actionbar_title_color,
				getString(R.string.customize_theme_activity_item_actionbar_title)));

		List<Object> mainMenu = new ArrayList<Object>();
		mainMenu.add(new CustomizeThemeItem(theme.getWindowBackgroundColor(this), R.color.window_background_color,
				getString(R.string.customize_theme_activity_item_window_bg)));
		mainMenu.add(new CustomizeThemeItem(theme.getSecondaryColor(this), R.color.secondary_color,
				getString(R.string.customize_theme_activity_item_secondary_color)));
		mainMenu.add(new CustomizeThemeItem(theme.getAlertDialogTitleColor(this), R.color.alert_dialog_title_color,
				getString(R.string.customize_theme_activity_item_alert_title_color)));

		List<Object> messageScreen = new ArrayList<>();

		// the bubble switch comes first, the items depending on it are added after it
		messageScreen.add(new CustomizeThemeItemCheck(theme.getMessageListBubble(this), "message_list_bubble",
				getString(R.string.customize_theme_activity_item_message_list_bubble)));
		// With the bubble off this adds the incoming and outgoing text colors at indices 1 and 2;
		// with it on it adds the outline switch and five bubble colors at indices 1 to 6. The
		// category color appended next is therefore last: 4 rows in total when off, 8 when on.
		updateMessageViewItems(messageScreen, theme.getMessageListBubble(this));

		messageScreen.add(new CustomizeThemeItem(theme.getCategoryTextColor(this), R.color.category_text_color,
				getString(R.string.customize_theme_activity_item_category_color)));

		// The localized header strings are the map keys, so the three titles must differ or a
		// later put replaces an earlier group.
		listDataChild.put(listDataHeader.get(0), actionBar); // Header, Child data
		listDataChild.put(listDataHeader.get(1), mainMenu);
		listDataChild.put(listDataHeader.get(2), messageScreen);
	}

	/**
	 * Clears stored overrides under the theme id and under the null id, then activates the theme
	 * again; called from both onClick and the reset menu item.
	 */
	private void resetTheme() {
		ThemePreferences.resetThemePreferences(this, themeId);
		ThemePreferences.resetThemePreferences(this, null);
		theme.activateTheme(this);
	}

	/**
	 * Switches the message screen rows between bubble and non-bubble mode, and index 0 must hold
	 * the bubble switch, which is cast and updated. The first pass drops the rows of the mode
	 * being left: for true the two plain text colors, for false the outline switch and the five
	 * bubble colors. Rows for the new mode are then inserted from index 1 on, ahead of rows such
	 * as the category color.
	 */
	private void updateMessageViewItems(List<Object> messageScreen, boolean activeValue) {
		// remove current config
		Iterator<Object> iter = messageScreen.iterator();
		while (iter.hasNext()) {
			Object item = iter.next();
			if (item instanceof CustomizeThemeItem) {
				CustomizeThemeItem customize = (CustomizeThemeItem) item;
				if (activeValue) {
					if (customize.getColorResId() == R.color.message_list_incoming_text_color
							|| customize.getColorResId() == R.color.message_list_outgoing_text_color) {
						iter.remove();
					}
				}
				else {
					if (customize.getColorResId() == R.color.message_list_background_color
							|| customize.getColorResId() == R.color.message_list_bubble_incoming_color
							|| customize.getColorResId() == R.color.message_list_bubble_outgoing_color
							|| customize.getColorResId() == R.color.message_list_bubble_incoming_text_color
							|| customize.getColorResId() == R.color.message_list_bubble_outgoing_text_color) {
						iter.remove();
					}
				}
			}
			else if (item instanceof CustomizeThemeItemCheck) {
				CustomizeThemeItemCheck customize = (CustomizeThemeItemCheck) item;
				if (!activeValue && customize.getTag().equals("message_list_bubble_outline")) {
					iter.remove();
				}
			}
		}

		((CustomizeThemeItemCheck) messageScreen.get(0)).setValue(activeValue);

		// add new objects
		if (activeValue) {
			// Inserting at ascending fixed indices keeps the listed order. Each index is at most
			// the current size, since the switch already sits at 0.
			messageScreen.add(1, new CustomizeThemeItemCheck(theme.getMessageListBubbleOutline(this),
					"message_list_bubble_outline",
					getString(R.string.customize_theme_activity_item_message_list_bubble_outline)));

			messageScreen.add(2, new CustomizeThemeItem(theme.getMessageListBackgroundColor(this),
					R.color.message_list_background_color,
					getString(R.string.customize_theme_activity_item_message_list_background_color)));

			messageScreen.add(3, new CustomizeThemeItem(theme.getMessageBubbleIncomingColor(this),
					R.color.message_list_bubble_incoming_color,
					getString(R.string.customize_theme_activity_item_message_incoming_color)));

			messageScreen.add(4, new CustomizeThemeItem(theme.getMessageBubbleIncomingTextColor(this),
					R.color.message_list_bubble_incoming_text_color,
					getString(R.string.customize_theme_activity_item_message_text_incoming_color)));

			messageScreen.add(5, new CustomizeThemeItem(theme.getMessageBubbleOutgoingColor(this),
					R.color.message_list_bubble_outgoing_color,
					getString(R.string.customize_theme_activity_item_message_outgoing_color)));

			messageScreen.add(6, new CustomizeThemeItem(theme.getMessageBubbleOutgoingTextColor(this),
					R.color.message_list_bubble_outgoing_text_color,
					getString(R.string.customize_theme_activity_item_message_text_outgoing_color)));
		}
		else {
			// Without bubbles, only the two plain text colors follow the switch.
			messageScreen.add(1, new CustomizeThemeItem(theme.getMessageIncomingTextColor(this),
					R.color.message_list_incoming_text_color,
					getString(R.string.customize_theme_activity_item_message_text_incoming_color)));

			messageScreen.add(2, new CustomizeThemeItem(theme.getMessageOutgoingTextColor(this),
					R.color.message_list_outgoing_text_color,
					getString(R.string.customize_theme_activity_item_message_text_outgoing_color)));
		}
	}

	/**
	 * Rebuilds the rows when the bubble switch changes and mirrors the outline switch into its row
	 * object. Any switch is then saved under its tag for both the theme id and the null id.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView.getTag().equals("message_list_bubble")) {
			// update the view
			List<Object> messageScreen = listDataChild.get(listDataHeader.get(2));
			updateMessageViewItems(messageScreen, isChecked);
			listAdapter.notifyDataSetChanged();

		}
		else if (buttonView.getTag().equals("message_list_bubble_outline")) {
			List<Object> messageScreen = listDataChild.get(listDataHeader.get(2));
			// The outline switch exists only in bubble mode, where updateMessageViewItems places
			// it at index 1.
			CustomizeThemeItemCheck listitem = (CustomizeThemeItemCheck) messageScreen.get(1);
			listitem.setValue(isChecked);
		}

		// update preferences
		ThemePreferences.setBoolean(this, theme.getId(), (String) buttonView.getTag(), isChecked);
		// Writes the same key and value again under the null id, matching how resetTheme and color
		// picks write both.
		ThemePreferences.setBoolean(this, null, (String) buttonView.getTag(), isChecked);
	}

	/**
	 * Opens the color picker for color rows only. Switch rows do nothing here, yet true is
	 * returned for every child click, so the list treats it as handled.
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		Object object = listAdapter.getChild(groupPosition, childPosition);

		if (object instanceof CustomizeThemeItem) {
			final CustomizeThemeItem item = (CustomizeThemeItem) object;

			Integer color = null;

			// The picker's start color is what ThemePreferences.getColor returns for
			// item.getColor() with a null id. If the item has no color or that lookup gives null,
			// the resource color is used.
			if (item.getColor() != null) {
				color = ThemePreferences.getColor(this, null, item.getColor());
			}

			if (color == null) {
				color = getResources().getColor(item.getColorResId());
			}

			final ColorPickerDialog dialog = new ColorPickerDialog();
			dialog.show(this, pickedColor -> {

				// updating theme
				ThemeUtil.overrideThemeColor(CustomizeThemeActivity.this, themeId, item.getColorResId(), pickedColor);
				ThemeUtil.overrideThemeColor(CustomizeThemeActivity.this, null, item.getColorResId(), pickedColor);

				// saving the scroll position
				selectedPosition = expandListView.getFirstVisiblePosition();

				// This activity's UpdateReceiver picks this up and reads selectedPosition, so the
				// position must be stored before this send.
				sendBroadcast(new Intent("com.zenmevia.android.lib.INTENT_THEME_UPDATED"));
			}, color);
		}

		return true;
	}

	@Override
	public void onClick(View view) {
		resetTheme();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before the content view is set, hence before
		// super.onCreate and setContentView.
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		// Read before prepareListData, which loads the theme by this id.
		themeId = getIntent().getStringExtra("selected_theme_id");

		setContentView(R.layout.customize_theme_activity);
		initToolbar();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// setup updateReceiver
		updateReceiver = new UpdateReceiver();
		// Registered here and unregistered in onDestroy, so theme updates are received for the
		// whole life of the activity.
		registerReceiver(updateReceiver, new IntentFilter("com.zenmevia.android.lib.INTENT_THEME_UPDATED"));

		// get the listview
		expandListView = (ExpandableListView) findViewById(R.id.lvExp);

		// preparing list data
		prepareListData();

		// Built after prepareListData, so it gets the filled header list and map.
		listAdapter = new CustomizeThemeExpandableListAdapter(this, listDataHeader, listDataChild, this);

		// setting list adapter
		expandListView.setAdapter(listAdapter);

		expandListView.setOnChildClickListener(this);
		expandListView.setGroupIndicator(null);
		// Every group is expanded before the saved position is applied below, so that position
		// refers to the fully expanded list.
		expandListView.expandGroup(0);
		expandListView.expandGroup(1);
		expandListView.expandGroup(2);

		// Restores the scroll position when the starting intent carries selected_position.
		if (getIntent().hasExtra("selected_position")) {
			int selectedPosition = getIntent().getIntExtra("selected_position", 0);
			expandListView.setSelection(selectedPosition);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.customize_theme_activity, menu);

		super.onCreateOptionsMenu(menu);

		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (updateReceiver != null) unregisterReceiver(updateReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		// Reset does not return true, so the event still goes on to super.onOptionsItemSelected.
		if (item.getItemId() == R.id.reset) {
			resetTheme();
		}
		return super.onOptionsItemSelected(item);
	}
}
