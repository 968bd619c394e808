/*
 * Wraps the app's default SharedPreferences in typed getters and setters for account credentials,
 * notification, theme and conversation options, sync bookkeeping and one-time UI flags. Each
 * setter opens an editor, writes its keys and commits synchronously, so a read right after the
 * call sees the new value. Some writes start further work: a signature change can push settings
 * through UserSettingsTask, and a new registration id resets its push flag and calls
 * C2DMRegistration. The pending message sync is stored as a SyncMode name and merged by
 * setPendingMessageSync and setMessageSyncCompleted. Two getters write on first read:
 * getLastAutoSyncTime seeds the current time, and getAutoDeleteSmsTotalLimit seeds a default and
 * may switch auto delete off.
 */
package com.zenmevia.android.sms.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.net.api.UserSettingsTask;
import com.zenmevia.android.sms.net.c2dm.C2DMRegistration;
import com.zenmevia.android.sms.net.sync.MessageSyncAction.SyncMode;
import com.zenmevia.android.sms.util.SystemUtil;

/**
 * Suppresses the deprecation warnings raised by android.preference.PreferenceManager, which the
 * constructor uses to open the store.
 */
@SuppressWarnings("deprecation")
public class AccountPreferences {

	/**
	 * The default preferences store for the context's package, so every instance of this class
	 * reads and writes the same keys and sees the others' committed changes.
	 */
	private SharedPreferences preferences;

	/**
	 * Kept only so getThemeTitle can resolve its default from a string resource.
	 */
	private Context context;

	/**
	 * Key names as they are stored on the device; renaming one makes values already saved under
	 * the old name unreachable.
	 */
	public static final String PREFERENCE_MSISDN = "msisdn";
	public static final String PREFERENCE_PASSWORD = "password";
	public static final String PREFERENCE_SMS_CARRIER = "sms_carrier";
	public static final String PREFERENCE_DELIVERY_REPORT_ENABLED = "delivery_report_enabled";
	public static final String PREFERENCE_NOTIFICATION_ENABLED = "notification_enabled";
	public static final String PREFERENCE_NOTIFICATION_SOUND = "notification_sound";
	public static final String PREFERENCE_NOTIFICATION_LED = "notification_led";
	public static final String PREFERENCE_NOTIFICATION_VIBRATE = "notification_vibrate";
	public static final String PREFERENCE_NOTIFICATION_POPUP = "notification_popup";
	public static final String PREFERENCE_NOTIFICATION_POPUP_LOCKED = "notification_popup_locked";
	public static final String PREFERENCE_NOTIFICATION_PRIVACY_MODE = "notification_privacy_mode";
	public static final String PREFERENCE_NOTIFICATION_REMINDER = "notification_reminder";
	public static final String PREFERENCE_NOTIFICATION_REMINDER_INTERVAL = "notification_reminder_interval";
	public static final String PREFERENCE_SEND_AS_SPLIT_THREAD = "send_as_split_thread";
	public static final String PREFERENCE_SPLIT_MESSAGES = "split_messages";
	public static final String PREFERENCE_THEME_TITLE = "theme_title";
	public static final String PREFERENCE_THEME_STYLE = "theme_style";
	public static final String PREFERENCE_THEME_PACKAGE_NAME = "theme_package_name";
	public static final String PREFERENCE_AVATARS_ENABLED = "avatars_enabled";
	public static final String PREFERENCE_SIGNATURE = "signature";
	public static final String PREFERENCE_FAQ_NOTIFICATION_SHOWN = "faq_notification_shown";
	public static final String PREFERENCE_UPDATE_NOTIFICATION_SHOWN_VERSION = "update_notification_shown_version";
	public static final String PREFERENCE_LAST_UPDATE_TIME = "last_update_time";
	public static final String PREFERENCE_LAST_CONTACT_SYNC_TIME = "last_contact_sync_time";
	public static final String PREFERENCE_LAST_PUSH_SUCCESSFUL = "last_push_successful";
	public static final String PREFERENCE_USER_DEVICE_ID = "user_device_id";
	public static final String PREFERENCE_INITIAL_MESSAGE_SYNC_COMPLETE = "initial_message_sync_complete";
	public static final String PREFERENCE_INITIAL_CONTACT_SYNC_COMPLETE = "initial_contact_sync_complete";
	public static final String PREFERENCE_RESTORE_MESSAGES = "restore_messages";
	public static final String PREFERENCE_C2DM_REGISTRATION_ID = "c2dm_registration_id";
	public static final String PREFERENCE_PUSH_C2DM_ID_SUCCESSFUL = "push_c2dm_id_successful";
	public static final String PREFERENCE_CHANNEL_HELPER_SHOWN = "channel_helper_shown";
	/**
	 * A prefix, not a full key: the page number is appended, so page 3 is stored under
	 * "product_tour_last_seen_page_3".
	 */
	public static final String PREFERENCE_PRODUCT_TOUR_LAST_SEEN_PAGE = "product_tour_last_seen_page_";
	public static final String PREFERENCE_LAST_MESSAGE_SYNC_TIME = "last_message_sync_time";
	public static final String PREFERENCE_LAST_AUTO_SYNC_TIME = "last_auto_sync_time";
	public static final String PREFERENCE_WELCOME_MESSAGE_INSERTED = "welcome_message_inserted";
	public static final String PREFERENCE_LAST_SOCKET_CONNECTION_TIME = "last_socket_connection_time";
	public static final String PREFERENCE_PENDING_MESSAGE_SYNC = "pending_message_sync";
	public static final String PREFERENCE_PENDING_CONTACT_SYNC = "pending_contact_sync";
	public static final String PREFERENCE_SOCKET_CONNECTION_DROPPED = "socket_connection_dropped";
	public static final String PREFERENCE_SYNC_UNRELIABLE = "sync_unreliable";
	public static final String PREFERENCE_GOSMS_WARNING_SHOWN = "gosms_warning_shown";
	public static final String PREFERENCE_AUTO_DELETE = "auto_delete_messages";
	public static final String PREFERENCE_AUTO_DELETE_SMS_LIMIT = "auto_delete_sms_limit";
	public static final String PREFERENCE_AUTO_DELETE_SMS_TOTAL_LIMIT = "auto_delete_sms_total_limit";
	public static final String PREFERENCE_AUTO_DELETE_LIMIT_CHECKED = "auto_delete_limit_checked";
	public static final String PREFERENCE_AUTH_TOKEN = "auth_token";
	public static final String PREFERENCE_AUTH_TOKEN_CREATED = "auth_token_created";
	public static final String PREFERENCE_WELCOME_MESSAGE_INSERTED_VERSION = "welcome_message_inserted_version";
	public static final String PREFERENCE_CONVERSATIONS_LOAD_TIMEOUT_COUNT = "conversations_load_timeout_count";
	public static final String PREFERENCE_AUTO_DELETE_LOW_WARNING_LAST_SHOWN = "auto_delete_low_warning_last_shown";
	public static final String PREFERENCE_FAKE_MYSMS_CONNECTOR = "fake_mysms_connector";
	public static final String PREFERENCE_LAST_CONNECTOR_UPDATE_TIME = "last_connector_update_time";
	public static final String PREFERENCE_MYSMS_CONNECTOR_ENABLED = "mysms_connector_enabled";
	public static final String PREFERENCE_PENDING_CONNECTOR_ORDER_SYNC = "pending_connector_order_sync";
	public static final String PREFERENCE_INSTALLED_CONNECTORS = "installed_connectors";
	public static final String PREFERENCE_SYNC_MASS_DELETE_DETECTED = "sync_mass_delete_detected";
	public static final String PREFERENCE_SYNC_MASS_DELETE_CONFIRMED = "sync_mass_delete_confirmed";
	public static final String PREFERENCE_REVIEW_DIALOG_DISPLAY_TIME = "review_dialog_display_time";
	public static final String PREFERENCE_GOOGLE_PLUS_DIALOG_DISPLAY_TIME = "google_plus_dialog_display_time";
	public static final String PREFERENCE_CHANGELOG_SHOWN_VERSION = "changelog_shown_version";
	public static final String PREFERENCE_AVATARS_USE_ME = "avatars_use_me";
	public static final String PREFERENCE_CONVERSATION_STYLE = "conversation_style";

	/**
	 * Conversation style values, stored as decimal strings under PREFERENCE_CONVERSATION_STYLE;
	 * getConversationTheme maps 0 to the classic theme and every other value to the bubble theme.
	 */
	public static final int CONVERSATION_STYLE_CLASSIC = 0;
	public static final int CONVERSATION_STYLE_BUBBLE_MYSMS = 2;

	/**
	 * Seeded by getAutoDeleteSmsTotalLimit the first time it finds no total limit stored.
	 */
	private static final int DEFAULT_TOTAL_SMS_LIMIT = 10000;

	public AccountPreferences(Context context) {
		this.context = context;
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Returns null until setMsisdnPassword has stored a number; createDevice and useCloudServices
	 * both test this value for null.
	 */
	public String getMsisdn() {
		return preferences.getString(PREFERENCE_MSISDN, null);
	}

	public String getPassword() {
		return preferences.getString(PREFERENCE_PASSWORD, null);
	}

	public String getAuthToken() {
		return preferences.getString(PREFERENCE_AUTH_TOKEN, null);
	}

	/**
	 * Zero when no token has been stored or the token was cleared, because setAuthToken writes 0
	 * for a null token.
	 */
	public long getAuthTokenCreated() {
		return preferences.getLong(PREFERENCE_AUTH_TOKEN_CREATED, 0);
	}

	/**
	 * The token and its creation time are written in one commit, so a reader never sees a new
	 * token paired with an old time. Passing null clears the token and resets the time to 0, the
	 * same value getAuthTokenCreated returns when nothing is stored.
	 */
	public void setAuthToken(String authToken) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(PREFERENCE_AUTH_TOKEN, authToken);
		editor.putLong(PREFERENCE_AUTH_TOKEN_CREATED, authToken != null ? System.currentTimeMillis() : 0);
		editor.commit();
	}

	@Deprecated
	public int getSmsCarrier() {
		// The carrier is stored as a string and parsed here, with "1" as the default; a stored
		// value that is not a decimal integer makes parseInt throw NumberFormatException.
		return Integer.parseInt(preferences.getString(PREFERENCE_SMS_CARRIER, "1"));
	}

	public boolean isNotificationEnabled() {
		return preferences.getBoolean(PREFERENCE_NOTIFICATION_ENABLED, true);
	}

	public String getNotificationSound() {
		return preferences.getString(PREFERENCE_NOTIFICATION_SOUND, null);
	}

	public boolean isNotificationVibrate() {
		return preferences.getBoolean(PREFERENCE_NOTIFICATION_VIBRATE, false);
	}

	public boolean isNotificationLed() {
		return preferences.getBoolean(PREFERENCE_NOTIFICATION_LED, true);
	}

	public boolean showNotificationPopup() {
		return preferences.getBoolean(PREFERENCE_NOTIFICATION_POPUP, true);
	}

	public boolean showNotificationPopupIfLocked() {
		return preferences.getBoolean(PREFERENCE_NOTIFICATION_POPUP_LOCKED, true);
	}

	public boolean isNotificationPrivacyModeEnabled() {
		return preferences.getBoolean(PREFERENCE_NOTIFICATION_PRIVACY_MODE, false);
	}

	public boolean sendAsSplitThread() {
		return preferences.getBoolean(PREFERENCE_SEND_AS_SPLIT_THREAD, false);
	}

	public boolean splitMessages() {
		return preferences.getBoolean(PREFERENCE_SPLIT_MESSAGES, false);
	}

	public String getThemeTitle() {
		// The default comes from a string resource, so it follows the device locale while no theme
		// has been saved.
		return preferences.getString(PREFERENCE_THEME_TITLE, context.getString(R.string.default_theme_name));
	}

	public String getThemeStyle() {
		return preferences.getString(PREFERENCE_THEME_STYLE, "Mysms");
	}

	public String getThemePackageName() {
		return preferences.getString(PREFERENCE_THEME_PACKAGE_NAME, null);
	}

	/**
	 * All three theme keys go into a single commit so readers never see a title from one theme
	 * with the style or package of another. A null package name is stored the same way as the
	 * other values.
	 */
	public void setTheme(String themeTitle, String themeStyle, String themePackageName) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(PREFERENCE_THEME_TITLE, themeTitle);
		editor.putString(PREFERENCE_THEME_STYLE, themeStyle);
		editor.putString(PREFERENCE_THEME_PACKAGE_NAME, themePackageName);
		editor.commit();
	}

	public boolean getAvatarsEnabled() {
		return preferences.getBoolean(PREFERENCE_AVATARS_ENABLED, true);
	}
	
	public int getConversationStyle() {
		// Stored as a string and parsed to an int; with nothing stored the default "2" yields
		// CONVERSATION_STYLE_BUBBLE_MYSMS. A non-numeric stored string makes parseInt throw
		// NumberFormatException.
		return Integer.parseInt(preferences.getString(PREFERENCE_CONVERSATION_STYLE, Integer.toString(CONVERSATION_STYLE_BUBBLE_MYSMS)));
	}

	public int getConversationTheme() {
		// Only style 0 maps to the classic message list theme; 2, or any other number stored,
		// gives the bubble theme.
		return getConversationStyle() == 0 ? R.style.Mysms_MessageList : R.style.Mysms_MessageList_Bubble;
	}

	public String getSignature() {
		return preferences.getString(PREFERENCE_SIGNATURE, null);
	}

	/**
	 * Same as calling the two-argument form with pushToServer true, so the new signature is also
	 * sent to the server when a password is stored.
	 */
	public void setSignature(String signature) {
		setSignature(signature, true);
	}

	/**
	 * The signature is committed before the push is started. Pass false when the value comes from
	 * the server itself, so it is stored without being sent back.
	 */
	public void setSignature(String signature, boolean pushToServer) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(PREFERENCE_SIGNATURE, signature);
		editor.commit();

		if (pushToServer)
			pushToServer();
	}

	public boolean getFaqNotificationShown() {
		return preferences.getBoolean(PREFERENCE_FAQ_NOTIFICATION_SHOWN, false);
	}

	public int getUpdateNotificationShownVersion() {
		return preferences.getInt(PREFERENCE_UPDATE_NOTIFICATION_SHOWN_VERSION, 0);
	}
	
	public int getChangelogShownVersion() {
		return preferences.getInt(PREFERENCE_CHANGELOG_SHOWN_VERSION, 0);
	}

	public void setMsisdnPassword(String msisdn, String password) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(PREFERENCE_MSISDN, msisdn);
		editor.putString(PREFERENCE_PASSWORD, password);
		editor.commit();
	}

	public void setFaqNotificationShown(boolean shown) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(PREFERENCE_FAQ_NOTIFICATION_SHOWN, shown);
		editor.commit();
	}

	public void setUpdateNotificationShownVersion(int versionCode) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(PREFERENCE_UPDATE_NOTIFICATION_SHOWN_VERSION, versionCode);
		editor.commit();
	}

	public void setChangelogShownVersion(int versionCode) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(PREFERENCE_CHANGELOG_SHOWN_VERSION, versionCode);
		editor.commit();
	}

	public boolean isDeliveryReportEnabled() {
		return preferences.getBoolean(PREFERENCE_DELIVERY_REPORT_ENABLED, false);
	}

	public long getLastUpdateTime() {
		return preferences.getLong(PREFERENCE_LAST_UPDATE_TIME, -1);
	}
	
	public long getLastContactSyncTime() {
		return preferences.getLong(PREFERENCE_LAST_CONTACT_SYNC_TIME, -1);
	}

	public void setLastUpdateTime(long time) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(PREFERENCE_LAST_UPDATE_TIME, time);
		editor.commit();
	}
	
	public void setLastContactSyncTime(long time) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(PREFERENCE_LAST_CONTACT_SYNC_TIME, time);
		editor.commit();
	}

	public boolean isLastPushSuccessful() {
		return preferences.getBoolean(PREFERENCE_LAST_PUSH_SUCCESSFUL, false);
	}

	/**
	 * Private: the flag is set only through setPushResult, which turns a result code into this
	 * boolean.
	 */
	private void setLastPushSuccessful(boolean pushSuccessful) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(PREFERENCE_LAST_PUSH_SUCCESSFUL, pushSuccessful);
		editor.commit();
	}

	/**
	 * Does nothing when no password is stored; otherwise it starts a UserSettingsTask in PUSH
	 * mode, whose outcome is expected to reach setPushResult.
	 */
	public void pushToServer() {
		if (getPassword() != null) {
			new UserSettingsTask(UserSettingsTask.SyncAction.PUSH).execute();
		}
	}

	/**
	 * Only a non-null result equal to 0 counts as success. For example, null or 5 both store
	 * false, and 0 stores true.
	 */
	public void setPushResult(Integer result) {
		// check if push was successful
		if (result != null && result.intValue() == 0)
			setLastPushSuccessful(true);
		else
			setLastPushSuccessful(false);
	}

	/**
	 * -1 means no device id has been assigned; createDevice and useCloudServices both branch on
	 * this value.
	 */
	public int getDeviceId() {
		return preferences.getInt(PREFERENCE_USER_DEVICE_ID, -1);
	}

	public void setDeviceId(int deviceId) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(PREFERENCE_USER_DEVICE_ID, deviceId);
		editor.commit();
	}

	public boolean isInitialMessageSyncComplete() {
		return preferences.getBoolean(PREFERENCE_INITIAL_MESSAGE_SYNC_COMPLETE, false);
	}

	public void setInitialMessageSyncComplete(boolean complete) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(PREFERENCE_INITIAL_MESSAGE_SYNC_COMPLETE, complete);
		editor.commit();
	}

	public boolean isInitialContactSyncComplete() {
		return preferences.getBoolean(PREFERENCE_INITIAL_CONTACT_SYNC_COMPLETE, false);
	}

	public void setInitialContactSyncComplete(boolean complete) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(PREFERENCE_INITIAL_CONTACT_SYNC_COMPLETE, complete);
		editor.commit();
	}

	public boolean restoreMessages() {
		return preferences.getBoolean(PREFERENCE_RESTORE_MESSAGES, true);
	}

	public void setRestoreMessages(boolean restoreMessages) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(PREFERENCE_RESTORE_MESSAGES, restoreMessages);
		editor.commit();
	}

	/**
	 * True when credentials are stored but no device id exists yet. With both credentials present,
	 * this and useCloudServices are exact opposites; with either credential missing, both return
	 * false.
	 */
	public boolean createDevice() {
		return getMsisdn() != null && getPassword() != null && getDeviceId() == -1;
	}

	/**
	 * True only when both credentials and a device id are stored.
	 */
	public boolean useCloudServices() {
		return getMsisdn() != null && getPassword() != null && getDeviceId() != -1;
	}

	public String getC2dmId() {
		return preferences.getString(PREFERENCE_C2DM_REGISTRATION_ID, null);
	}

	/**
	 * Storing a new id first resets the push-success flag, so useC2dm returns false until
	 * setPushC2dmIdSuccessful(true) is called for this id. It then calls
	 * C2DMRegistration.updateRegistrationId. A null id is stored as well and also makes useC2dm
	 * false.
	 */
	public void setC2dmId(String registrationId) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(PREFERENCE_C2DM_REGISTRATION_ID, registrationId);
		editor.commit();

		setPushC2dmIdSuccessful(false);
		C2DMRegistration.updateRegistrationId();
	}

	public boolean isPushC2dmIdSuccessful() {
		return preferences.getBoolean(PREFERENCE_PUSH_C2DM_ID_SUCCESSFUL, false);
	}

	public void setPushC2dmIdSuccessful(boolean pushSuccessful) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(PREFERENCE_PUSH_C2DM_ID_SUCCESSFUL, pushSuccessful);
		editor.commit();
	}

	/**
	 * Requires both a stored registration id and a confirmed push of that id.
	 */
	public boolean useC2dm() {
		return getC2dmId() != null && isPushC2dmIdSuccessful();
	}

	public boolean isChannelHelperShown() {
		return preferences.getBoolean(PREFERENCE_CHANNEL_HELPER_SHOWN, false);
	}

	public void setChannelHelperShown(boolean shown) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(PREFERENCE_CHANNEL_HELPER_SHOWN, shown);
		editor.commit();
	}

	/**
	 * Reads the key built from the prefix and the page number; -1 means the page has never been
	 * recorded. Negative pages always return -1, since the setter refuses to store them.
	 */
	public long getProductTourLastSeenTime(int page) {
		return preferences.getLong(PREFERENCE_PRODUCT_TOUR_LAST_SEEN_PAGE + page, -1);
	}

	/**
	 * Negative page numbers are ignored, so no key with a minus sign is ever written.
	 */
	public void setProductTourLastSeenTime(int page, long time) {
		if (page < 0)
			return;

		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(PREFERENCE_PRODUCT_TOUR_LAST_SEEN_PAGE + page, time);
		editor.commit();
	}

	public long getLastMessageSyncTime() {
		return preferences.getLong(PREFERENCE_LAST_MESSAGE_SYNC_TIME, -1);
	}

	public void setLastMessageSyncTime(long time) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(PREFERENCE_LAST_MESSAGE_SYNC_TIME, time);
		editor.commit();
	}

	/**
	 * On the first read, with nothing stored, the current time is saved and returned, so later
	 * reads return that same time instead of -1. If -1 is ever stored explicitly, the next read
	 * seeds the current time again.
	 */
	public long getLastAutoSyncTime() {
		long autoSyncTime = preferences.getLong(PREFERENCE_LAST_AUTO_SYNC_TIME, -1);
		if (autoSyncTime == -1) {
			autoSyncTime = System.currentTimeMillis();
			setLastAutoSyncTime(autoSyncTime);
		}
		return autoSyncTime;
	}

	public void setLastAutoSyncTime(long time) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(PREFERENCE_LAST_AUTO_SYNC_TIME, time);
		editor.commit();
	}
	
	public void setWelcomeMessageInserted(boolean inserted) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(PREFERENCE_WELCOME_MESSAGE_INSERTED, inserted);
		editor.commit();
	}

	public boolean isWelcomeMessageInserted() {
		return preferences.getBoolean(PREFERENCE_WELCOME_MESSAGE_INSERTED, false);
	}
	
	/**
	 * Passes straight through to the shared store. SharedPreferences keeps its listeners by weak
	 * reference, so the caller must keep its own reference or the listener may stop being called.
	 */
	public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
		preferences.registerOnSharedPreferenceChangeListener(listener);
	}

	public void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
		preferences.unregisterOnSharedPreferenceChangeListener(listener);
	}
	
	public long getLastSocketConnectionTime() {
		return preferences.getLong(PREFERENCE_LAST_SOCKET_CONNECTION_TIME, -1);
	}

	public void setLastSocketConnectionTime(long time) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(PREFERENCE_LAST_SOCKET_CONNECTION_TIME, time);
		editor.commit();
	}
	
	/**
	 * Removes the finished part of the pending sync. If nothing is pending it returns at once. A
	 * completed FULL sync clears any pending mode, and a completed mode equal to the pending one
	 * clears it as well. Example: pending FULL and completed GET leaves PUSH pending. A GET or
	 * PUSH still pending after the other one completes stays unchanged through the early return.
	 */
	public void setMessageSyncCompleted(SyncMode syncMode) {
		final SyncMode pendingSync = getPendingMessageSync();
		if (pendingSync == null)
			return;
		
		SyncMode newPendingSync;
		if (syncMode == SyncMode.FULL)
			newPendingSync = null;
		else if (pendingSync == syncMode)
			newPendingSync = null;
		else if (pendingSync == SyncMode.FULL) {
			// With FULL pending, a completed GET leaves PUSH pending, and any other completed mode
			// leaves GET pending.
			if (syncMode == SyncMode.GET)
				newPendingSync = SyncMode.PUSH;
			else
				newPendingSync = SyncMode.GET;
		} else
			return;
		
		// Putting a null string removes the key, so getPendingMessageSync then returns null.
		SharedPreferences.Editor editor = preferences.edit();
		if (newPendingSync == null)
			editor.putString(PREFERENCE_PENDING_MESSAGE_SYNC, null);
		else
			editor.putString(PREFERENCE_PENDING_MESSAGE_SYNC, newPendingSync.name());
		editor.commit();
	}

	/**
	 * Merges the requested sync with the one already pending, so a request never narrows it. A
	 * pending FULL stays FULL whatever is requested. GET together with PUSH, in either order,
	 * becomes FULL; for example, pending PUSH plus a GET request stores FULL. A request equal to
	 * the pending mode stores it unchanged. Passing null clears a pending GET or PUSH, but not a
	 * pending FULL.
	 */
	public void setPendingMessageSync(SyncMode syncMode) {
		final SyncMode pendingSync = getPendingMessageSync();
		if (pendingSync != null) {
			if (pendingSync == SyncMode.FULL)
				syncMode = pendingSync;
			else if (syncMode == SyncMode.GET && pendingSync == SyncMode.PUSH)
				syncMode = SyncMode.FULL;
			else if (syncMode == SyncMode.PUSH && pendingSync == SyncMode.GET)
				syncMode = SyncMode.FULL;
		}
		
		SharedPreferences.Editor editor = preferences.edit();
		// A null mode removes the key rather than storing a name.
		if (syncMode == null)
			editor.putString(PREFERENCE_PENDING_MESSAGE_SYNC, null);
		else
			editor.putString(PREFERENCE_PENDING_MESSAGE_SYNC, syncMode.name());
		editor.commit();
	}

	/**
	 * Converts the stored name back to a SyncMode. When no key is stored, valueOf(null) throws
	 * NullPointerException, and a name that matches no constant throws IllegalArgumentException.
	 * Both are swallowed, so the method returns null in either case.
	 */
	public SyncMode getPendingMessageSync() {
		SyncMode syncMode = null;
		try {
			syncMode = SyncMode.valueOf(preferences.getString(PREFERENCE_PENDING_MESSAGE_SYNC, null));
		} catch (Exception e) {}
		return syncMode;
	}
	
	public void setContactSyncPending(boolean pending) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(PREFERENCE_PENDING_CONTACT_SYNC, pending);
		editor.commit();
	}
	
	public boolean isContactSyncPending() {
		return preferences.getBoolean(PREFERENCE_PENDING_CONTACT_SYNC, false);
	}
	
	public void setSocketConnectionDropped(boolean dropped) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(PREFERENCE_SOCKET_CONNECTION_DROPPED, dropped);
		editor.commit();
	}

	public boolean isSocketConnectionDropped() {
		return preferences.getBoolean(PREFERENCE_SOCKET_CONNECTION_DROPPED, false);
	}
	
	public void setSyncUnreliable(boolean unreliable) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(PREFERENCE_SYNC_UNRELIABLE, unreliable);
		editor.commit();
	}

	public boolean isSyncUnreliable() {
		return preferences.getBoolean(PREFERENCE_SYNC_UNRELIABLE, false);
	}
	
	public void setGosmsWarningShown(boolean shown) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(PREFERENCE_GOSMS_WARNING_SHOWN, shown);
		editor.commit();
	}
	
	public boolean isGosmsWarningShown() {
		return preferences.getBoolean(PREFERENCE_GOSMS_WARNING_SHOWN, false);
	}
	
	public boolean isAutoDeleteEnabled() {
		return preferences.getBoolean(PREFERENCE_AUTO_DELETE, false);
	}
	
	public void setAutoDeleteEnabled(boolean enabled) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(PREFERENCE_AUTO_DELETE, enabled);
		editor.commit();
	}

	public int getAutoDeleteSmsLimit() {
		// With nothing stored, the default is 500 when SystemUtil.useBiggerMessageLimit() is true
		// and 200 otherwise; the default is worked out on each read and never saved.
		return preferences.getInt(PREFERENCE_AUTO_DELETE_SMS_LIMIT, SystemUtil.useBiggerMessageLimit() ? 500 : 200);
	}
	
	/**
	 * When no total limit is stored yet, it seeds DEFAULT_TOTAL_SMS_LIMIT. If auto delete is
	 * enabled at that point, it first marks the limit as unchecked and switches auto delete off.
	 * Example: on the first call with auto delete on, the call disables auto delete, stores 10000
	 * and returns 10000; later calls only read the stored value.
	 */
	public int getAutoDeleteSmsTotalLimit() {
		if (!preferences.contains(PREFERENCE_AUTO_DELETE_SMS_TOTAL_LIMIT)) {
			if (isAutoDeleteEnabled()) {
				setAutoDeleteLimitChecked(false);
				setAutoDeleteEnabled(false);
			}
			
			setAutoDeleteSmsTotalLimit(DEFAULT_TOTAL_SMS_LIMIT);
		}
		
		// The key is always present by this point, so the default here is only a fallback for the
		// read call.
		return preferences.getInt(PREFERENCE_AUTO_DELETE_SMS_TOTAL_LIMIT, DEFAULT_TOTAL_SMS_LIMIT);
	}

	public void setAutoDeleteSmsLimit(int smsLimit) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(PREFERENCE_AUTO_DELETE_SMS_LIMIT, smsLimit);
		editor.commit();
	}
	
	public void setAutoDeleteSmsTotalLimit(int smsTotalLimit) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(PREFERENCE_AUTO_DELETE_SMS_TOTAL_LIMIT, smsTotalLimit);
		editor.commit();
	}
	
	public boolean isAutoDeleteLimitChecked() {
		return preferences.getBoolean(PREFERENCE_AUTO_DELETE_LIMIT_CHECKED, false);
	}
	
	public void setAutoDeleteLimitChecked(boolean autoDeleteLimitChecked) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(PREFERENCE_AUTO_DELETE_LIMIT_CHECKED, autoDeleteLimitChecked);
		editor.commit();
	}
	
	public String getInsertedWelcomeMessageVersion() {
		return preferences.getString(PREFERENCE_WELCOME_MESSAGE_INSERTED_VERSION, null);
	}
	
	public void setInsertedWelcomeMessageVersion(String versionName) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(PREFERENCE_WELCOME_MESSAGE_INSERTED_VERSION, versionName);
		editor.commit();
	}
	
	public int getConversationsLoadTimeoutCount() {
		return preferences.getInt(PREFERENCE_CONVERSATIONS_LOAD_TIMEOUT_COUNT, 0);
	}
	
	public void setConversationsLoadTimeoutCount(int count) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(PREFERENCE_CONVERSATIONS_LOAD_TIMEOUT_COUNT, count);
		editor.commit();
	}
	
	/**
	 * -1 means the low-limit warning has never been shown.
	 */
	public long getAutoDeleteLowWarningLastShown() {
		return preferences.getLong(PREFERENCE_AUTO_DELETE_LOW_WARNING_LAST_SHOWN, -1);
	}

	
	public void setAutoDeleteLowWarningLastShown(long time) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(PREFERENCE_AUTO_DELETE_LOW_WARNING_LAST_SHOWN, time);
		editor.commit();
	}
	
	/**
	 * Returns false both when the flag is stored as false and when it is missing;
	 * isFakeMysmsConnectorSet tells these two cases apart.
	 */
	public boolean fakeMysmsConnector() {
		return preferences.getBoolean(PREFERENCE_FAKE_MYSMS_CONNECTOR, false);
	}
	
	/**
	 * Checks only whether the key exists, not its value.
	 */
	public boolean isFakeMysmsConnectorSet() {
		return preferences.contains(PREFERENCE_FAKE_MYSMS_CONNECTOR);
	}

	public void setFakeMysmsConnector(boolean fakeMysmsConnector) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(PREFERENCE_FAKE_MYSMS_CONNECTOR, fakeMysmsConnector);
		editor.commit();
	}
	
	/**
	 * -1 means no connector update time has been recorded.
	 */
	public long getLastConnectorUpdateTime() {
		return preferences.getLong(PREFERENCE_LAST_CONNECTOR_UPDATE_TIME, -1);
	}

	public void setLastConnectorUpdateTime(long time) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(PREFERENCE_LAST_CONNECTOR_UPDATE_TIME, time);
		editor.commit();
	}
	
	public boolean isMysmsConnectorEnabled() {
		return preferences.getBoolean(PREFERENCE_MYSMS_CONNECTOR_ENABLED, true);
	}
	
	public void setConnectorOrderSyncPending(boolean pending) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(PREFERENCE_PENDING_CONNECTOR_ORDER_SYNC, pending);
		editor.commit();
	}
	
	public boolean isConnectorOrderSyncPending() {
		return preferences.getBoolean(PREFERENCE_PENDING_CONNECTOR_ORDER_SYNC, false);
	}
	
	public void setInstalledConnectors(String installedConnectors) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(PREFERENCE_INSTALLED_CONNECTORS, installedConnectors);
		editor.commit();
	}
	
	public String getInstalledConnectors() {
		// Defaults to an empty string rather than null, so callers can work with the result
		// without a null check.
		return preferences.getString(PREFERENCE_INSTALLED_CONNECTORS, "");
	}
	
	public boolean isMassDeleteDetected() {
		return preferences.getBoolean(PREFERENCE_SYNC_MASS_DELETE_DETECTED, false);
	}
	
	public void setMassDeleteDetected(boolean massDeleteDetected) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(PREFERENCE_SYNC_MASS_DELETE_DETECTED, massDeleteDetected);
		editor.commit();
	}
	
	public boolean isMassDeleteConfirmed() {
		return preferences.getBoolean(PREFERENCE_SYNC_MASS_DELETE_CONFIRMED, false);
	}
	
	public void setMassDeleteConfirmed(boolean massDeleteConfirmed) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(PREFERENCE_SYNC_MASS_DELETE_CONFIRMED, massDeleteConfirmed);
		editor.commit();
	}
	
	public long getReviewDialogDisplayTime() {
		// 0 means the review dialog has never been shown, unlike most time keys here, which
		// default to -1.
		return preferences.getLong(PREFERENCE_REVIEW_DIALOG_DISPLAY_TIME, 0);
	}
	
	public void setReviewDialogDisplayTime(long reviewDialogDisplayTime) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(PREFERENCE_REVIEW_DIALOG_DISPLAY_TIME, reviewDialogDisplayTime);
		editor.commit();
	}
	
	public long getGooglePlusDialogDisplayTime() {
		// Defaults to 0, like the review dialog time.
		return preferences.getLong(PREFERENCE_GOOGLE_PLUS_DIALOG_DISPLAY_TIME, 0);
	}
	
	public void setGooglePlusDialogDisplayTime(long gooogPlusDialogDisplayTime) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(PREFERENCE_GOOGLE_PLUS_DIALOG_DISPLAY_TIME, gooogPlusDialogDisplayTime);
		editor.commit();
	}
	
	/**
	 * While no interval is stored, the value is derived from the boolean reminder key: true gives
	 * 1, and false or a missing key gives 0. Once setNotificationReminderInterval has written a
	 * value, the boolean is no longer read.
	 */
	public int getNotificationReminderInterval() {
		
		if (!preferences.contains(PREFERENCE_NOTIFICATION_REMINDER_INTERVAL)) {
			return preferences.getBoolean(PREFERENCE_NOTIFICATION_REMINDER, false) == true ? 1 : 0;
		} else {
			return preferences.getInt(PREFERENCE_NOTIFICATION_REMINDER_INTERVAL, 0);
		}
	}
	
	public void setNotificationReminderInterval(int reminderInterval) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(PREFERENCE_NOTIFICATION_REMINDER_INTERVAL, reminderInterval);
		editor.commit();
	}

	/**
	 * Checks whether the key exists, so callers can tell "never chosen" apart from a stored false,
	 * which useMeContact alone cannot show.
	 */
	public boolean isUseMeContactSet() {
		return preferences.contains(PREFERENCE_AVATARS_USE_ME);
	}
	
	public boolean useMeContact() {
		return preferences.getBoolean(PREFERENCE_AVATARS_USE_ME, false);
	}
	
	public void setUseMeContact(boolean useMeContact) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(PREFERENCE_AVATARS_USE_ME, useMeContact);
		editor.commit();
	}
}
