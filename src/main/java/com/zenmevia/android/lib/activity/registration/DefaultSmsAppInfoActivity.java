/*
 * Shows a portrait information screen, with a navigation drawer, asking the user to make this app
 * the default SMS app. Its button opens DefaultSmsAppActivity unless the permission check returns
 * -3. On each resume, the screen closes itself if the app is already the default. Otherwise it
 * handles, in priority order, a CRM event passed in the intent, a pending subscription upgrade, or
 * a run-out subscription.
 */
package com.zenmevia.android.lib.activity.registration;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.AbstractThemedDrawerActivity;
import com.zenmevia.android.lib.activity.SubscriptionUpgradeActivity;
import com.zenmevia.android.lib.adapter.NavigationDrawerAdapter;
import com.zenmevia.android.lib.dialog.CrmMessageDialog;
import com.zenmevia.android.lib.util.PermissionUtil;
import com.zenmevia.android.lib.util.SubscriptionUtil;
import com.zenmevia.android.theme.activity.DrawerData;
import com.zenmevia.android.theme.activity.ThemedDrawerActivity;

public class DefaultSmsAppInfoActivity extends AbstractThemedDrawerActivity {
	
	@Override
	protected NavigationDrawerAdapter createDrawerAdapter(DrawerData drawerData) {
		return new NavigationDrawerAdapter(this, drawerData, false);
	}
	
	/**
	 * Back returns RESULT_FIRST_USER rather than RESULT_CANCELED, so the caller can tell a back
	 * press apart.
	 */
	@Override
	public void onBackPressed() {
		setResult(RESULT_FIRST_USER);
		finish();
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		setContentView(R.layout.default_sms_app_info_activity);
		
		initToolbar(false);
		
		initDrawer(R.id.drawerLayout, new ThemedDrawerActivity.DrawerListener() {
			@Override
			public void onDrawerClosed() {
			}
			@Override
			public void onDrawerStartOpening() {
			}
		});
		
		findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With -3 the screen stays open. Any other result opens DefaultSmsAppActivity with
				// CLEAR_TOP, which clears any activities above an existing instance, and closes
				// this screen.
				if(PermissionUtil.checkRequiredPermission(DefaultSmsAppInfoActivity.this, true, 0) != -3) {
					Intent intent = new Intent(DefaultSmsAppInfoActivity.this, DefaultSmsAppActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// check if default sms app is already set
		if(App.isDefaultSmsApp(this, false)) {
			finish();
			return;
		}
		
		// check for crm
		if(getIntent().hasExtra("extra_crm_event_action")) {
			CrmMessageDialog.handleCrmEventAction(this, getIntent().getIntExtra("extra_crm_event_action", 0), null);
			getIntent().removeExtra("extra_crm_event_action");
		} else if(App.getAccountPreferences().isSubscriptionUpgradePending()) {
			startActivity(new Intent(this, SubscriptionUpgradeActivity.class));
		} else if(App.getAccountPreferences().isSubscriptionRunout()) {
			SubscriptionUtil.getInstance().showSubscriptionRunout(this);
		}
	}
	
}
