/*
 * Defines the application object, which on startup fills shared static state (context, account
 * preferences, managers, auth handlers, logger) and exposes it through static getters to the rest
 * of the app. Startup runs on the main thread through onCreate, or through onRestore after a
 * backup restore. It then hands slower work (upgrade checks, listener and sync scheduling,
 * crash-report upload) to a low-priority background thread. The account, call and preference
 * getters return null until init has run, while the contact and theme managers are built on first
 * request. It also builds intents for the app's screens and system settings, and tracks
 * default-SMS-app changes, switching between the listener service and syncs.
 */
package com.zenmevia.android.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Display;

import com.zenmevia.android.lib.account.AccountManager;
import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.android.lib.activity.ComposeMessageActivity;
import com.zenmevia.android.lib.activity.CropImageActivity;
import com.zenmevia.android.lib.activity.GroupCreateActivity;
import com.zenmevia.android.lib.activity.SplashActivity;
import com.zenmevia.android.lib.activity.preference.PreferencesActivity;
import com.zenmevia.android.lib.activity.registration.DefaultSmsAppActivity;
import com.zenmevia.android.lib.activity.registration.DefaultSmsAppInfoActivity;
import com.zenmevia.android.lib.calls.CallManager;
import com.zenmevia.android.lib.calls.listener.ListenerJobService;
import com.zenmevia.android.lib.contact.Contact;
import com.zenmevia.android.lib.contact.ContactManager;
import com.zenmevia.android.lib.dagger.DaggerApp;
import com.zenmevia.android.lib.dialog.ChangelogDialog;
import com.zenmevia.android.lib.manager.SyncManager;
import com.zenmevia.android.lib.messaging.Conversation;
import com.zenmevia.android.lib.messaging.MessageNotification;
import com.zenmevia.android.lib.messaging.listener.ListenerService;
import com.zenmevia.android.lib.messaging.util.DownloadManager;
import com.zenmevia.android.lib.net.api.FeedbackEndpoint;
import com.zenmevia.android.lib.net.api.auth.ApiAuthHandler;
import com.zenmevia.android.lib.net.socket.receiver.WakeReceiver;
import com.zenmevia.android.lib.net.sync.MessageSyncAction;
import com.zenmevia.android.lib.theme.ThemeManager;
import com.zenmevia.android.lib.util.EmojiDownloadService;
import com.zenmevia.android.lib.util.StrictModeUtil;
import com.zenmevia.android.lib.util.SubscriptionUtil;
import com.zenmevia.android.lib.util.SyncUtil;
import com.zenmevia.android.lib.util.SystemUtil;
import com.zenmevia.android.lib.util.TelephonyUtil;
import com.zenmevia.android.log.LogConfigurator;
import com.zenmevia.android.log.LoggingExceptionHandler;
import com.zenmevia.android.theme.MysmsTheme;
import com.zenmevia.android.theme.ThemePreferences;
import com.zenmevia.android.theme.util.ThemeUtil;
import com.zenmevia.api.domain.feedback.FeedbackSendResponse;

import com.google.firebase.FirebaseOptions;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import org.apache.log4j.Logger;

@SuppressLint({ "NewApi" })
public class App extends DaggerApp {

	// Handlers in the order listed in the auth_handler_classes resource; that order decides which
	// handler getApiAuthHandler() picks. Only initAuthHandlers adds to it, and nothing in this
	// class removes entries.
	private static final List<ApiAuthHandler> API_AUTH_HANDLERS = new ArrayList<>();

	private static AccountManager accountManager;

	private static AccountPreferences accountPreferences;

	private static CallManager callManager;

	private static ContactManager contactManager;

	// Set in attachBaseContext, onCreate or init(Context); most static helpers read it, so they
	// must not run before one of those.
	private static Context context;

	private static Logger logger;

	private static ThemeManager themeManager;

	// Runs only when no active theme is stored. It maps the account's old theme title, compared
	// case-insensitively, to a theme id: 1 to 5 for the five known titles, and 0 for a null or
	// unrecognised title. It then activates that theme, so a title matching the fourth entry in
	// any letter case yields id 4.
	private void checkForOldThemes() {
		if (ThemePreferences.getActiveTheme(context) == null) {
			String oldThemeTitle = accountPreferences.getThemeTitle();

			// determine the theme ID for the old theme title

			String themeId = "0";

			if (oldThemeTitle != null) {
				if (oldThemeTitle.equalsIgnoreCase("mysms dark")) {
					themeId = "1";
				} else if (oldThemeTitle.equalsIgnoreCase("mysms pink")) {
					themeId = "2";
				} else if (oldThemeTitle.equalsIgnoreCase("mysms kitkat")) {
					themeId = "3";
				} else if (oldThemeTitle.equalsIgnoreCase("mysms tron")) {
					themeId = "4";
				} else if (oldThemeTitle.equalsIgnoreCase("mysms miui")) {
					themeId = "5";
				}
			}

			MysmsTheme mysmsTheme = MysmsTheme.getThemeFromId(context, themeId);
			mysmsTheme.activateTheme(context);
		}
	}

	// Takes the tag from the logtag resource; debug lowers the threshold to FINE, otherwise only
	// WARNING and above are kept. Needs context to be set.
	public static void configureLog(boolean debug) {
		LogConfigurator.configure(context, context.getResources().getString(R.string.logtag), true, debug ? Level.FINE : Level.WARNING);
	}

	// Looks up StrictModeUtil.enable by reflection and calls it as a static method; any exception
	// from the lookup or the call is discarded, so startup continues.
	private void enableStrictMode() {
		try {
			Method strictMode = StrictModeUtil.class.getMethod("enable");
			strictMode.invoke(null);
		} catch (Exception e) {
		}
	}

	public static AccountManager getAccountManager() {
		return accountManager;
	}

	public static AccountPreferences getAccountPreferences() {
		return accountPreferences;
	}

	// Returns the first registered handler that has credentials, scanning in registration order,
	// or else the last one. For handlers [A, B] with only B holding credentials the result is B,
	// and with none it is also B. Throws IllegalStateException when the list is empty.
	public static ApiAuthHandler getApiAuthHandler() {
		if (API_AUTH_HANDLERS.size() == 0)
			throw new IllegalStateException("no auth handlers registered");
		
		for (ApiAuthHandler apiAuthHandler : API_AUTH_HANDLERS) {
			if (apiAuthHandler.hasCredentials())
				return apiAuthHandler;
		}
		
		// return the last auth handler by default
		return API_AUTH_HANDLERS.get(API_AUTH_HANDLERS.size() - 1);
	}
	
	// Returns the first handler that is an instance of type, where subclasses match too, or null
	// when none is; throws IllegalStateException when nothing is registered.
	public static ApiAuthHandler getApiAuthHandler(Class<? extends ApiAuthHandler> type) {
		if (API_AUTH_HANDLERS.size() == 0)
			throw new IllegalStateException("no auth handlers registered");
		
		for (ApiAuthHandler apiAuthHandler : API_AUTH_HANDLERS) {
			if (type.isInstance(apiAuthHandler))
				return apiAuthHandler;
		}
		
		return null;
	}

	// Returns the shared list itself rather than a copy, so changes made by a caller affect every
	// later lookup.
	public static List<ApiAuthHandler> getApiAuthHandlers() {
		return API_AUTH_HANDLERS;
	}

	public static CallManager getCallManager() {
		return callManager;
	}

	// Builds the manager from the static context on the first call and returns the same instance
	// afterwards; BackgroundDetector only flags it once it exists.
	public static ContactManager getContactManager() {
		if (contactManager == null)
			contactManager = new ContactManager(context);

		return contactManager;
	}
	
	public static Context getContext() {
		return context;
	}

	// Created lazily on first use and then reused; it reads the theme chosen in the account
	// preferences.
	public static ThemeManager getThemeManager() {
		if (themeManager == null)
			themeManager = new ThemeManager(context, accountPreferences);

		return themeManager;
	}

	// Null until init() has created the account manager.
	public static String getCountryCode() {
		if (accountManager != null)
			return accountManager.getCountryCode();

		return null;
	}

	// A non-null number becomes a tel: URI as the intent data, and non-null content goes into the
	// sms_body extra; a null value for either is simply left out.
	public static Intent getIntentComposeMessage(Context context, String number, String content) {
		Intent intent = new Intent(context, ComposeMessageActivity.class);

		if (number != null)
			intent.setData(Uri.fromParts("tel", number, null));

		if (content != null)
			intent.putExtra("sms_body", content);

		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		return intent;
	}

	// Opens the system insert-or-edit contact screen, prefilled with the contact's number as a
	// mobile phone entry.
	public static Intent getIntentContactAdd(Contact contact) {
		Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
		intent.setType(android.provider.ContactsContract.Contacts.CONTENT_ITEM_TYPE);
		intent.putExtra(android.provider.ContactsContract.Intents.Insert.PHONE, contact.getNumber());
		intent.putExtra(android.provider.ContactsContract.Intents.Insert.PHONE_TYPE, android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		return intent;
	}

	// Builds a dialer intent from the trimmed number, so " 123 " gives tel:123; it opens the
	// dialer and does not place the call. The contact's number must not be null.
	public static Intent getIntentContactCall(Contact contact) {
		String uri = "tel:" + contact.getNumber().trim();
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse(uri));
		return intent;
	}

	public static Intent getIntentContactView(Contact contact) {
		// Obtains the manager through getContactManager(), which creates it when needed.
		Intent intent = new Intent(Intent.ACTION_VIEW, getContactManager().getContactUri(contact));
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		return intent;
	}

	// Routes through SplashActivity; CLEAR_TOP closes the activities above an existing instance in
	// the task.
	public static Intent getIntentConversationList(Context context) {
		Intent intent = new Intent(context, SplashActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	public static Intent getIntentCreateGroup(Context context) {
		Intent groupCreateIntent = new Intent(context, GroupCreateActivity.class);
		groupCreateIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return groupCreateIntent;
	}

	// context must be an Activity, since its window manager supplies the display. The square crop
	// output is the larger display side times scale, truncated: on a 1080x1920 display with scale
	// 0.5, both outputX and outputY are 960. The image path travels as a string extra, and the
	// result is not returned as data.
	public static Intent getIntentCropImage(Context context, Uri path, float scale) {
		Intent intent = new Intent(context, CropImageActivity.class);
		intent.putExtra("image-path", path.toString());

		// output size is based on the larger display dimension
		Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
		int size = (display.getWidth() > display.getHeight() ? display.getWidth() : display.getHeight());

		intent.putExtra("scale", true);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", (int) (size * scale));
		intent.putExtra("outputY", (int) (size * scale));
		intent.putExtra("return-data", false);

		return intent;
	}

	// Opens the conversation through SplashActivity with its thread id; NEW_TASK with CLEAR_TASK
	// discards the existing task, so the screen starts in a fresh one.
	public static Intent getIntentMessageList(Context context, Conversation conversation, String content) {
		Intent intent = new Intent(context, SplashActivity.class);
		intent.putExtra("threadId", conversation.getThreadId());

		if (content != null)
			intent.putExtra("sms_body", content);

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		return intent;
	}

	// type is passed on unchanged as the preferences_type extra.
	public static Intent getIntentPreferences(Context context, int type) {
		Intent intent = new Intent(context, PreferencesActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("preferences_type", type);
		return intent;
	}

	// Targets the settings app's main screen by explicit component; NEW_TASK lets it be started
	// from a non-activity context.
	public static Intent getIntentSystemSettings() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings"));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	public static Intent getIntentSystemWirelessSettings() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.WirelessSettings"));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	// Reads the installed package's version code; on any failure it logs the error and returns -1.
	public static int getVersionCode() {
		PackageInfo pInfo = null;
		
		try {
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return pInfo.versionCode;
			
		} catch (Exception e) {
			logger.error("Couldn't find package information in PackageManager", e);
		}

		return -1;
	}

	// Same lookup as getVersionCode, returning the version name, or null on failure.
	public static String getVersionName() {
		PackageInfo pInfo = null;

		try {
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return pInfo.versionName;

		} catch (Exception e) {
			logger.error("failed to get version name", e);
		}

		return null;
	}

	// Only onRestore calls this, when no context is set yet; context is assigned first because
	// init() reads it throughout.
	private void init(Context context) {
		App.context = context;
		super.onCreate();
		init();
	}

	// Instantiates each class named in the auth_handler_classes resource through its no-argument
	// constructor and appends it, keeping resource order. A missing class, a wrong type or a
	// failed construction aborts startup with IllegalArgumentException.
	private static void initAuthHandlers() {
		for (String className : context.getResources().getStringArray(R.array.auth_handler_classes)) {
			try {
				Class clazz = Class.forName(className);
				API_AUTH_HANDLERS.add((ApiAuthHandler) clazz.newInstance());
			} catch (ClassCastException e) {
				throw new IllegalArgumentException("class " + className + " is no instance of ApiAuthHandler");
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException(e);
			} catch (Exception e) {
				throw new IllegalArgumentException("class " + className + " failed to instantiate");
			}
		}
	}

	// Runs the slower startup steps on a minimum-priority thread, so onCreate does not wait for
	// them. The steps read accountPreferences, so init() must have set it before this is called.
	private void initializeAsync() {
		Thread initializeThread = new Thread("ConversationListInitialize") {
			public void run() {
				if (isLogcatEnabled())
					enableStrictMode();

				MessageNotification.createNotificationChannels(context);

				// check for version upgrade

				int versionCode = getVersionCode();

				// Only a version code higher than the last stored one counts as an upgrade. The
				// theme selection is then reset and the C2DM id is marked outdated. The new code
				// is stored, so this happens once per upgrade.
				if (versionCode > accountPreferences.getLastVersionCode()) {
					// reset theme selection
					ThemeUtil.resetActiveTheme(context);

					// C2DM ID refresh needed
					accountPreferences.setC2dmIdOutdated(true);
					accountPreferences.setLastVersionCode(versionCode);
				}

				// application start open listener service when needed

				if (accountPreferences.isListenerServiceEnabled())
					ListenerService.start();

				// the call listener runs when the call log changes

				if (accountPreferences.isCallLogEnabled() && SystemUtil.supportsContentJobScheduling())
					ListenerJobService.schedule(context);

				// update sms usage day

				if (accountPreferences.getSmsUsageStartDay() == 0) {
					// A start day of 0 means none is stored yet; it is set to today's day of the
					// month, for example 15 when started on the 15th, and kept on later starts.
					Calendar calendar = Calendar.getInstance();
					accountPreferences.setSmsUsageStartDay(calendar.get(Calendar.DAY_OF_MONTH));
				}

				SubscriptionUtil.getInstance().updateSubscription();

				// restart sync alarm manager

				WakeReceiver.startSyncAlarmManager();

				// send crash report if needed

				if (accountPreferences.getAppCrashException() != null && getResources().getBoolean(R.bool.send_crash_reports)) {
					// The crash text comes from AppUncaughtExceptionHandler and is sent on the
					// next start when the send_crash_reports flag is on, with the version name in
					// the subject.
					try {
						String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

						FeedbackEndpoint.SendFeedbackTask task = new FeedbackEndpoint.SendFeedbackTask(accountPreferences.getAppCrashException(), String.format("Crash-Report (%s)", versionName)) {
							protected void onPostExecute(FeedbackSendResponse response) {
								logger.info("feedback: error code: " + response.getErrorCode());
								// The stored crash is cleared only on error code 0, so a failed
								// send is tried again on a later start.
								if (response.getErrorCode() == 0) {
									accountPreferences.setAppCrashException(null);
								}
							}
						};
						task.execute();
					} catch (PackageManager.NameNotFoundException e) {
					}
				}
				
				// Emoji download is skipped in sync-only mode.
				if (!SyncUtil.isSyncOnly()) {
					EmojiDownloadService.start();
				}
				
				// Registered last, so trim-memory callbacks begin only after the rest of this
				// work.
				registerComponentCallbacks(new BackgroundDetector());
			}
		};

		// reduce priority
		initializeThread.setPriority(Thread.MIN_PRIORITY);
		initializeThread.start();
	}

	// Invalidates tokens only on handlers that report being authenticated; the others are left
	// untouched.
	public static void invalidateAuthToken() {
		for (ApiAuthHandler apiAuthHandler : API_AUTH_HANDLERS) {
			if (apiAuthHandler.isAuthenticated()) {
				apiAuthHandler.invalidateAuthToken();
			}
		}
	}

	// Reads the current default-SMS state and, when it differs from the stored one, persists it
	// and swaps the delivery path. Becoming default stops the listener service and starts syncs.
	// Losing it clears notifications, starts the listener and forces a full message sync. Returns
	// the current state either way.
	public static boolean isDefaultSmsApp(Context context, boolean showInfo) {
		boolean defaultSmsApp = TelephonyUtil.isDefaultSmsApp(context);

		//check if defaultSmsApp state has changed
		if (accountPreferences.isDefaultSmsApp() != defaultSmsApp) {
			accountPreferences.setDefaultSmsApp(defaultSmsApp);

			final SyncManager syncManager = DaggerApp.getApplicationGraph().get(SyncManager.class);

			// stop or start listener service and syncs if the default sms app state has changed
			if (defaultSmsApp) {
				ListenerService.stop();
				syncManager.startSyncs(true, false);
			} else {
				MessageNotification.clearNotification(context);
				ListenerService.start();
				// call sync in any case because listener service is not running
				syncManager.startMessageSync(true, false, MessageSyncAction.SyncMode.FULL, false, 0);
			}
		}

		// show infoscreen if no default sms app
		if (!defaultSmsApp && showInfo && !SyncUtil.isSyncOnly()) {
			// only applicable for activities
			if (context instanceof Activity) {
				// From an activity, the info screen opens for result with request code 777,
				// forwarding extra_crm_event_action (read with default 0) when present.
				Activity activity = (Activity) context;

				Intent intent = new Intent(context, DefaultSmsAppInfoActivity.class);

				if (activity.getIntent().hasExtra("extra_crm_event_action")) {
					intent.putExtra("extra_crm_event_action", activity.getIntent().getIntExtra("extra_crm_event_action", 0));
				}

				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
						Intent.FLAG_ACTIVITY_SINGLE_TOP);
				activity.startActivityForResult(intent, 777);
			} else {
				// Without an activity, the conversation list starts in a new task, since a
				// non-activity context needs NEW_TASK; setFlags replaces the flags set by
				// getIntentConversationList.
				Intent intent = getIntentConversationList(context);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);
			}
		}

		return defaultSmsApp;
	}

	public static boolean isLogcatEnabled() {
		return getContext().getResources().getBoolean(R.bool.logcat);
	}

	// If no context is set yet, a fresh App instance runs the full startup with the given context
	// first, because the restore steps below need accountPreferences and the account manager.
	public static void onRestore(Context context) {
		if (App.context == null) {
			new App().init(context);
		}

		// restore complete
		// refresh C2DM ID, etc

		AccountPreferences prefs = getAccountPreferences();
		prefs.setC2dmIdOutdated(true);

		// clear emoji download date so it will be downloaded next call
		prefs.setEmojiDownloadDate(0);

		// invalidate device registration in order send an account update and refresh auth token
		getAccountManager().invalidateAccount();

		EmojiDownloadService.start();
	}

	// A font size of -1 means none is in the theme preferences yet; the older account-level size
	// is copied once and then left alone.
	private void setFontSize() {
		// take over the old font size if no new one is set
		if (ThemePreferences.getFontSize(context) == -1) {
			ThemePreferences.setFontSize(context, accountPreferences.getFontSize());
		}
	}

	// Shows the changelog only when the resource enables it and the version code exceeds the last
	// recorded one. A recorded value not above 0 records the version without showing it: a first
	// run at 120 stores 120 silently, and a later 121 shows the dialog and stores 121.
	public static void showChangelogDialog(Activity activity) {
		// show changelog dialog if needed
		if (activity.getResources().getBoolean(R.bool.changelog_enabled)) {
			int versionCode = getVersionCode();

			if (versionCode > accountPreferences.getChangelogShownVersion()) {
				if (accountPreferences.getChangelogShownVersion() > 0) {
					activity.startActivity(new Intent(activity, ChangelogDialog.class));
				}

				accountPreferences.setChangelogShownVersion(versionCode);
			}
		}
	}

	// Returns true only when it started DefaultSmsAppActivity, with request code 777 and the skip
	// extra. The isDefaultSmsApp check here can itself persist a changed state and switch the
	// listener and syncs. When the app is already default, the screen flag is turned off.
	public static boolean showDefaultAppScreen(Activity activity) {
		boolean show = false;

		// show default app screen when needed
		if (accountPreferences.showDefaultAppScreen()) {
			if (!isDefaultSmsApp(activity, false)) {
				Intent intent = new Intent(context, DefaultSmsAppActivity.class);
				intent.putExtra("skip", true);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				activity.startActivityForResult(intent, 777);
				show = true;
			} else {
				// no need to show default sms app screen again when already default app
				accountPreferences.setShowDefaultAppScreen(false);
			}
		}

		return show;
	}

	public static boolean showWelcomeScreen() {
		return showWelcomeScreen(null);
	}

	// Returns true when the handler chosen by getApiAuthHandler() has no credentials; with an
	// activity it also restarts at the conversation list and finishes that activity. Throws
	// IllegalStateException if no auth handlers are registered.
	public static boolean showWelcomeScreen(Activity activity) {
		boolean show = false;

		// no credentials -> restart at the conversation list
		if (!getApiAuthHandler().hasCredentials()) {
			if (activity != null) {
				Intent intent = getIntentConversationList(activity);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				activity.startActivity(intent);
				activity.finish();
			}

			show = true;
		}

		return show;
	}

	// Signs out every registered handler, whatever its state.
	public static void signOutAuthHandlers() {
		for (ApiAuthHandler apiAuthHandler : API_AUTH_HANDLERS) {
			apiAuthHandler.signOut();
		}
	}

	// Returns the static context, normally this app, once it is set; before that it falls back to
	// the framework's application context.
	@Override
	public Context getApplicationContext() {
		// return local context instead of application context when available
		
		if (context != null)
			return context;
		
		return super.getApplicationContext();
	}

	// Supplies the modules for the application graph: AppModule built with this app, and
	// DefaultModule.
	@Override
	public List<Object> getModules() {
		return Arrays.asList((Object) new AppModule(this), new DefaultModule());
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// manifest receivers the host creates before onCreate read it
		context = this;
	}

	// context is set again after super.onCreate() and before init(), which reads it throughout.
	@Override
	public void onCreate() {
		super.onCreate();

		context = this;
		init();
	}

	@Override
	public void onTerminate() {
		LogConfigurator.shutdown();
		super.onTerminate();
	}

	// Order matters here. accountPreferences is needed by log configuration and every later step.
	// The crash handler wraps the previous default handler. Auth handlers are registered before
	// the background thread starts. Old theme and font settings are migrated on the calling thread
	// afterwards.
	private void init() {
		accountPreferences = getApplicationGraph().get(AccountPreferences.class);

		// Initialises a Firebase app named fcm, using the sender id from the c2dm_sender_id
		// resource.
		com.google.firebase.FirebaseApp.initializeApp(this, new FirebaseOptions.Builder()
						.setApplicationId("YOUR_FIREBASE_APP_ID")
						.setGcmSenderId(getString(R.string.c2dm_sender_id))
				.build(), "fcm");

		// setup log4j. errors may occur while initializing, so be conservative
		try {
			configureLog(accountPreferences.isDebug());
		} catch (Exception e) {
			// keep the exception in logcat since log files are not configured here
			Log.e("mysms", "unable to configure log", e);
		}

		// initialize uncaught exception handler
		Thread.setDefaultUncaughtExceptionHandler(new AppUncaughtExceptionHandler(Thread.getDefaultUncaughtExceptionHandler()));

		logger = Logger.getLogger(App.class);

		accountManager = new AccountManager(context);
		callManager = new CallManager(context);

		DownloadManager.init(context);

		initAuthHandlers();

		initializeAsync();

		checkForOldThemes();

		setFontSize();
	}

	// Installed as the default uncaught-exception handler; before passing on to super, it stores a
	// crash text in the account preferences, which the next start sends as a crash report.
	public static class AppUncaughtExceptionHandler extends LoggingExceptionHandler {

		public AppUncaughtExceptionHandler(Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
			super(uncaughtExceptionHandler);
		}

		/**
		 * Upper-cases only the first character and leaves the rest as is, so "abc" gives "Abc";
		 * null or empty input gives an empty string.
		 */
		private String capitalize(String str) {
			if (str == null || str.length() == 0) {
				return "";
			}
			char first = str.charAt(0);
			if (Character.isUpperCase(first)) {
				return str;
			} else {
				return Character.toUpperCase(first) + str.substring(1);
			}
		}

		/**
		 * Avoids repeating the maker: maker "abc" with model "abc X1" gives "Abc X1", and with
		 * model "X1" also "Abc X1". The prefix test is case-sensitive, so maker "Abc" with model
		 * "abc X1" gives "Abc abc X1".
		 */
		public String getDeviceName() {
			String manufacturer = Build.MANUFACTURER;
			String model = Build.MODEL;

			if (model.startsWith(manufacturer)) {
				return capitalize(model);
			} else {
				return capitalize(manufacturer) + " " + model;
			}
		}

		/**
		 * The crash text joins device name, OS release, current default-SMS state and locale with
		 * " - ", then a blank line and the full stack trace. Checking the default-SMS state here
		 * can also run its state-change handling.
		 */
		@Override
		public void uncaughtException(Thread thread, Throwable exception) {
			StringWriter stringWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stringWriter);
			exception.printStackTrace(printWriter);
			String stacktrace = stringWriter.toString();

			accountPreferences.setAppCrashException(getDeviceName() + " - " + Build.VERSION.RELEASE + " - " + App.isDefaultSmsApp(App.getContext(), false) + " - " +
					Locale.getDefault() + "\n\n" + stacktrace);

			super.uncaughtException(thread, exception);
		}
	}

	// Registered at the end of the background startup. Only onTrimMemory acts, and only for
	// TRIM_MEMORY_UI_HIDDEN when a contact manager already exists, so no manager is created just
	// to be flagged.
	public static class BackgroundDetector implements ComponentCallbacks2 {

		public void onConfigurationChanged(Configuration newConfig) {
			// nothing to do here
		}

		public void onLowMemory() {
			// nothing to do here
		}

		public void onTrimMemory(int level) {
			// refresh contacts when application goes to background
			if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN &&
					contactManager != null) {
				contactManager.setForceRefreshContacts();
			}
		}
	}
}
