/*
 * Builds the header area of a navigation drawer list from DrawerData and the current theme colors,
 * and forwards taps on the user block and the friends button to a Callback. initDrawerListView
 * sets the list background and adds the user header and then a spacer. updateListView later
 * refreshes the avatar, name and number inside those already added views.
 */
package com.zenmevia.android.theme.activity;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmevia.android.theme.LibApp;
import com.zenmevia.android.theme.R;
import com.zenmevia.android.theme.ThemePreferences;
import com.zenmevia.android.theme.util.ThemeUtil;

public class NavigationDrawerInitializer implements View.OnClickListener {

	/**
	 * Receives the two header taps that onClick routes by view id.
	 */
	public interface Callback {
		void onEditAccountInformation();

		void onShowFriendsList();
	}

	private Context context;
	private LayoutInflater layoutInflater;
	private DrawerData data;
	private Callback callback;

	public NavigationDrawerInitializer(Context context, DrawerData data, Callback c) {
		this.context = context;
		this.layoutInflater = LayoutInflater.from(context);
		this.data = data;
		this.callback = c;
	}

	private void addSpacer(ListView list) {
		View spacer = layoutInflater.inflate(R.layout.drawer_spacer, list, false);
		list.addHeaderView(spacer);
	}

	/**
	 * Inflates the user header, fills it from data and tints the friends icon with the action bar
	 * title color. Both tappable parts get this object as their click listener.
	 */
	private void wireUserHeaderView(ListView list) {
		View userView = layoutInflater.inflate(R.layout.drawer_user_header, list, false);
		userView.setBackgroundColor(context.getResources().getColor(R.color.actionbar_background_color));

		View userDataView = userView.findViewById(R.id.userData);
		userDataView.setBackgroundDrawable(ThemeUtil.createPressedDrawable(context));
		userDataView.setOnClickListener(this);

		ImageView avatarImage = (ImageView) userView.findViewById(R.id.avatarImage);
		avatarImage.setImageDrawable(data.getAvatar());

		TextView username = (TextView) userView.findViewById(R.id.username);
		username.setText(data.getUsername());

		TextView phoneNumber = (TextView) userView.findViewById(R.id.number);
		phoneNumber.setText(data.getPhoneNumber());

		ImageView friendListImageView = (ImageView) userView.findViewById(R.id.friendListImage);
		friendListImageView.setImageDrawable(ThemeUtil.getTintDrawable(context, context.getResources().getDrawable(
				R.drawable.ab_friends_list), R.color.actionbar_title_color, true));

		View friendListButtonView = userView.findViewById(R.id.friendListButtonView);
		friendListButtonView.setBackgroundDrawable(ThemeUtil.createPressedDrawable(context));
		friendListButtonView.setOnClickListener(this);

		// Keeps the RGB of the window background and sets alpha to 0x25. For example, a white
		// background 0xFFFFFFFF becomes 0x25FFFFFF, a faint line of the same hue.
		int friendsButtonSeparatorColor = 0x25000000
				| (context.getResources().getColor(R.color.window_background_color) & 0x00ffffff);

		View friendsButtonSeparatorView = userView.findViewById(R.id.separatorLine);
		friendsButtonSeparatorView.setBackgroundColor(friendsButtonSeparatorColor);

		list.addHeaderView(userView);
	}

	/**
	 * Each call adds both header views again, so it should run once per list and before
	 * updateListView.
	 */
	public void initDrawerListView(ListView listView) {

		String backgroundColor = ThemePreferences.getName(LibApp.getContext());
		// For a theme named dark in any letter case, the background is the window color with its
		// HSV value raised by 0.2, so a value of 0.1 becomes 0.3 and the drawer stands out from
		// the window.
		if (backgroundColor != null && backgroundColor.toLowerCase().equals("dark")) {
			int color = context.getResources().getColor(R.color.window_background_color);
			float[] hsv = new float[3];
			Color.colorToHSV(color, hsv);
			hsv[2] = (float) (hsv[2] + 0.2);

			listView.setBackgroundColor(Color.HSVToColor(hsv));
		} else {
			listView.setBackgroundColor(context.getResources().getColor(R.color.window_background_color));

		}

		wireUserHeaderView(listView);
		addSpacer(listView);
	}

	@Override
	public void onClick(View view) {
		// Clicks from any other view are ignored.
		if (view.getId() == R.id.userData) {
			callback.onEditAccountInformation();
		}
		else if (view.getId() == R.id.friendListButtonView) {
			callback.onShowFriendsList();
		}
	}

	/**
	 * Finds views by id inside the list, so it depends on initDrawerListView having added the user
	 * header first.
	 */
	public void updateListView(ListView listView) {
		ImageView avatar = (ImageView) listView.findViewById(R.id.avatarImage);
		avatar.setImageDrawable(data.getAvatar());

		TextView username = (TextView) listView.findViewById(R.id.username);
		username.setText(data.getUsername());

		TextView number = (TextView) listView.findViewById(R.id.number);
		number.setText(data.getPhoneNumber());
	}
}
