/*
 * Wraps the app's default SharedPreferences in typed getters and setters for account, sync,
 * notification, MMS, push, subscription and display settings, and each setter writes its keys and
 * commits at once. Most getters return a stored value or a fixed or resource-derived default. A
 * few also combine or repair state: getAutoDeleteSmsTotalLimit and getLastAutoSyncTime write on
 * their first read, setPendingMessageSync and setMessageSyncCompleted merge GET and PUSH into
 * FULL, and several setters update related keys in the same commit. All state lives in the
 * preferences store opened from the injected Context. App, SyncUtil, UserSettingsTask and
 * FcmRegistrationService are called for credentials, sync mode, settings pushes and registration
 * updates.
 */
package com.zenmevia.android.lib.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.preference.PreferenceManager;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.messaging.MmsConfig;
import com.zenmevia.android.lib.net.api.UserSettingsTask;
import com.zenmevia.android.lib.net.fcm.FcmRegistrationService;
import com.zenmevia.android.lib.net.sync.MessageSyncAction;
import com.zenmevia.android.lib.net.sync.MessageSyncAction.SyncMode;
import com.zenmevia.android.lib.util.SyncUtil;
import com.zenmevia.android.lib.view.EmojiKeyboardView.EmojiTab;

import javax.inject.Inject;
import androidx.annotation.Keep;

/**
 * Holds no cached values of its own; each accessor reads or writes the preferences store directly.
 */
@Keep
public class AccountPreferences {

  /**
   * The default preferences store opened in the constructor; every key below lives in this one
   * store, so key names must stay distinct across accessors.
   */
  private SharedPreferences preferences;

  /**
   * Used for resource-backed defaults (call log, debug, server timestamp, theme title), for
   * App.isDefaultSmsApp and for the MMS size fallback.
   */
  private Context context;

  /**
   * Called by AccountPreferences$$InjectAdapter with the graph's Context; opening the store here
   * means every later accessor works on the same preferences.
   */
  @Inject
  public AccountPreferences(final Context context) {
    this.context = context;
    this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
  }

  /**
   * Reading can write. The first call on a store without the key resets the auto-delete flags if
   * needed and stores 10000, so later calls skip the block and return the stored value.
   */
  public int getAutoDeleteSmsTotalLimit() {
    // without a stored total limit, auto delete is switched off until the limit is checked again
    if (!preferences.contains("auto_delete_sms_total_limit")) {
      // The two flags are touched only when auto delete was on; with it off, only the default
      // limit is written.
      if (isAutoDeleteEnabled()) {
        setAutoDeleteLimitChecked(false);
        setAutoDeleteEnabled(false);
      }
      // Stored before the read below so the key exists on the next call; the read then returns
      // 10000.
      setAutoDeleteSmsTotalLimit(10000);
    }
    return preferences.getInt("auto_delete_sms_total_limit", 10000);
  }

  public boolean getNotificationHeadsUp() {
    return preferences.getBoolean("notification_heads_up", true);
  }

  public int getSmsUsageStartDay() {
    return preferences.getInt("sms_usage_start_day", 0);
  }

  public boolean isMmsDeliveryReportEnabled() {
    return preferences.getBoolean("mms_delivery_report_enabled", false);
  }

  /**
   * True only with credentials and a stored device id; with credentials but no id, createDevice is
   * the one that reports true.
   */
  public boolean useCloudServices() {
    return (App.getApiAuthHandler().hasCredentials() && getDeviceId() != -1);
  }

  public boolean isMessageSyncEntriesCreated() {
    return preferences.getBoolean("message_sync_entries_created", false);
  }

  public void setMessageSyncEntriesCreated(boolean messageSyncEntriesCreated) {
    Editor edit = preferences.edit();
    edit.putBoolean("message_sync_entries_created", messageSyncEntriesCreated);
    // commit writes synchronously, and its boolean result is ignored here, as in every setter of
    // this class.
    edit.commit();
  }

  public int getLastEmojiTab() {
    // Defaults to the id of the SMILEY tab when no tab has been stored.
    return preferences.getInt("last_emoji_tab", EmojiTab.SMILEY.tabId);
  }

  public void setLastEmojiTab(int lastEmojiTab) {
    Editor edit = preferences.edit();
    edit.putInt("last_emoji_tab", lastEmojiTab);
    edit.commit();
  }

  public boolean isInitialContactSyncComplete() {
    return preferences.getBoolean("initial_contact_sync_complete", false);
  }

  public void setInitialContactSyncComplete(boolean initialContactSyncComplete) {
    Editor edit = preferences.edit();
    edit.putBoolean("initial_contact_sync_complete", initialContactSyncComplete);
    edit.commit();
  }

  public boolean isCallLogEnabled() {
    // A stored user choice wins; without one, the call_log_enabled boolean resource decides.
    return preferences.getBoolean("call_log", context.getResources().getBoolean(R.bool.call_log_enabled));
  }

  public boolean isInitialCallSyncComplete() {
    return preferences.getBoolean("initial_call_sync_complete", false);
  }

  public void setInitialCallSyncComplete(boolean initialCallSyncComplete) {
    Editor edit = preferences.edit();
    edit.putBoolean("initial_call_sync_complete", initialCallSyncComplete);
    edit.commit();
  }

  public boolean splitMessages() {
    return preferences.getBoolean("split_messages", false);
  }

  public boolean isInitialSyncCompleteFlagSynced() {
    return preferences.getBoolean("initial_sync_complete_flag_synced", false);
  }

  public void setInitialSyncCompleteFlagSynced(boolean initialSyncCompleteFlagSynced) {
    Editor edit = preferences.edit();
    edit.putBoolean("initial_sync_complete_flag_synced", initialSyncCompleteFlagSynced);
    edit.commit();
  }

  public boolean isInitialMessageSyncComplete() {
    return preferences.getBoolean("initial_message_sync_complete", false);
  }

  public void setInitialMessageSyncComplete(boolean initialMessageSyncComplete) {
    Editor edit = preferences.edit();
    edit.putBoolean("initial_message_sync_complete", initialMessageSyncComplete);
    edit.commit();
  }

  public boolean isInitialMessageSyncFullComplete() {
    // Unlike the other initial-sync flags this one defaults to true, so it reads as complete until
    // false is stored.
    return preferences.getBoolean("initial_message_sync_full_complete", true);
  }

  public void setInitialMessageSyncFullComplete(boolean initialMessageSyncFullComplete) {
    Editor edit = preferences.edit();
    edit.putBoolean("initial_message_sync_full_complete", initialMessageSyncFullComplete);
    edit.commit();
  }

  /**
   * Both must hold, so a stored remote_call of true still reads as false while the call log is
   * off.
   */
  public boolean isRemoteCallEnabled() {
    return isCallLogEnabled() && preferences.getBoolean("remote_call", false);
  }

  /**
   * Only clears the flag; this class has no method that stores true for it.
   */
  public void unsetRemoteCallEnabled() {
    Editor edit = preferences.edit();
    edit.putBoolean("remote_call", false);
    edit.commit();
  }

  public int getFontSize() {
    // Kept as text: the default "1" parses to 1, and setFontSize writes the number back as text,
    // e.g. 2 becomes "2".
    return Integer.parseInt(preferences.getString("font_size", "1"));
  }

  public void setFontSize(int fontSize) {
    Editor edit = preferences.edit();
    edit.putString("font_size", Integer.toString(fontSize));
    edit.commit();
  }

  public void setLastRemoteUsageTime(long time) {
    Editor edit = preferences.edit();
    edit.putLong("last_remote_usage_time", time);
    edit.commit();
  }

  public long getLastRemoteUsageTime() {
    return preferences.getLong("last_remote_usage_time", 0);
  }

  /**
   * The serial number of the SIM last seen, or null before the first check.
   */
  public String getImsi() {
    return preferences.getString("imsi", null);
  }

  public void setImsi(String imsi) {
    Editor edit = preferences.edit();
    edit.putString("imsi", imsi);
    edit.commit();
  }

  public boolean isLoginKeyInvalid() {
    return preferences.getBoolean("login_key_invalid", false);
  }

  /**
   * Set while the data connection is gone after it dropped an open socket connection, so the
   * socket is connected again once data is back.
   */
  public boolean isSocketConnectionDropped() {
    return preferences.getBoolean("socket_connection_dropped", false);
  }

  public void setSocketConnectionDropped(boolean dropped) {
    Editor edit = preferences.edit();
    edit.putBoolean("socket_connection_dropped", dropped);
    edit.commit();
  }

  public String getThemeStyle() {
    return preferences.getString("theme_style", "Mysms");
  }

  public String getThemePackageName() {
    return preferences.getString("theme_package_name", null);
  }

  /**
   * The number of characters of a message the DashClock extension shows on its single line.
   */
  public int getDashClockSingleLineLimit() {
    return preferences.getInt("dashclock_single_line_limit", 50);
  }

  public void setDashClockSingleLineLimit(int limit) {
    Editor edit = preferences.edit();
    edit.putInt("dashclock_single_line_limit", limit);
    edit.commit();
  }

  /**
   * Whether the user lets the app report failures (e.g. of MMS downloads); off until chosen.
   */
  public boolean isUsageStatisticsEnabled() {
    return preferences.getBoolean("usage_statistics", false);
  }

  public void setLastMessageSyncTime(long time) {
    Editor edit = preferences.edit();
    edit.putLong("last_message_sync_time", time);
    edit.commit();
  }

  public long getLastMessageSyncTime() {
    // -1 means no message sync time is stored yet; the call, group, contact and connector-update
    // time getters use the same -1 marker.
    return preferences.getLong("last_message_sync_time", -1);
  }

  public long getLastCallSyncTime() {
    return preferences.getLong("last_call_sync_time", -1);
  }

  public void setLastCallSyncTime(long time) {
    Editor edit = preferences.edit();
    edit.putLong("last_call_sync_time", time);
    edit.commit();
  }

  public boolean isDefaultSmsApp() {
    return preferences.getBoolean("default_sms_app", false);
  }

  public void setDefaultSmsApp(boolean defaultSmsApp) {
    Editor edit = preferences.edit();
    edit.putBoolean("default_sms_app", defaultSmsApp);
    edit.commit();
  }

  public boolean isListenerServiceEnabled() {
    // Reads no preference. True when App.isDefaultSmsApp (called with false) reports the app is
    // not the default SMS app, or when SyncUtil reports sync-only mode.
    return !App.isDefaultSmsApp(context, false) || SyncUtil.isSyncOnly();
  }

  public long getLastGroupsSyncTime() {
    return (preferences.getLong("last_groups_sync_time", -1));
  }

  public void setLastGroupsSyncTime(long time) {
    Editor edit = preferences.edit();
    edit.putLong("last_groups_sync_time", time);
    edit.commit();
  }

  public boolean isMassDeleteDetected() {
    return preferences.contains("sync_mass_delete_detected");
  }

  public void setMassDeleteDetected(boolean syncMassDeleteDetected) {
    Editor edit = preferences.edit();
    edit.putBoolean("sync_mass_delete_detected", syncMassDeleteDetected);
    edit.commit();
  }

  public boolean isMassDeleteConfirmed() {
    return preferences.contains("sync_mass_delete_confirmed");
  }

  public void setMassDeleteConfirmed(boolean syncMassDeleteConfirmed) {
    Editor edit = preferences.edit();
    edit.putBoolean("sync_mass_delete_confirmed", syncMassDeleteConfirmed);
    edit.commit();
  }

  public void setProductTourLastSeenTime(int index, long time) {
    // Negative indexes are ignored, so no key such as product_tour_last_seen_page_-1 is ever
    // written.
    if (index >= 0) {
      Editor edit = preferences.edit();
      edit.putLong("product_tour_last_seen_page_" + index, time);
      edit.commit();
    }
  }

  public long getProductTourLastSeenTime(int index) {
    // One key per page index, e.g. index 2 reads product_tour_last_seen_page_2; returns -1 when
    // that page has no stored time.
    return (preferences.getLong("product_tour_last_seen_page_" + index, -1));
  }

  public void setInsertedWelcomeMessageVersion(String version) {
    Editor edit = preferences.edit();
    edit.putString("welcome_message_inserted_version", version);
    edit.commit();
  }

  public String getInsertedWelcomeMessageVersion() {
    return preferences.getString("welcome_message_inserted_version", null);
  }

  public void setConversationsLoadTimeoutCount(int timeoutCount) {
    Editor edit = preferences.edit();
    edit.putInt("conversations_load_timeout_count", timeoutCount);
    edit.commit();
  }

  public int getConversationsLoadTimeoutCount() {
    return (preferences.getInt("conversations_load_timeout_count", 0));
  }

  public void setGoogleAccountConnected(boolean googleAccountConnected) {
    Editor edit = preferences.edit();
    edit.putBoolean("google_account_connected", googleAccountConnected);
    edit.commit();
  }

  /**
   * Changing the name also drops the cached real name, image URL and next fetch time in the same
   * commit, so values cached for an earlier name are not read back under the new one.
   */
  public void setGoogleAccountName(String googleAccountName) {
    Editor edit = preferences.edit();
    edit.putString("google_account_name", googleAccountName);
    edit.remove("google_account_person_real_name");
    edit.remove("google_account_image_url");
    edit.remove("google_account_next_fetch_time");
    edit.commit();
  }

  public String getGoogleAccountName() {
    return preferences.getString("google_account_name", null);
  }

  public String getGoogleAccountPersonRealname() {
    return preferences.getString("google_account_person_real_name", null);
  }

  public void setGoogleAccountPersonRealname(String googleAccountPersonRealname) {
    Editor edit = preferences.edit();
    edit.putString("google_account_person_real_name", googleAccountPersonRealname);
    edit.commit();
  }

  public String getGoogleAccountImageUrl() {
    return preferences.getString("google_account_image_url", null);
  }

  public void setGoogleAccountImageUrl(String googleAccountImageUrl) {
    Editor edit = preferences.edit();
    edit.putString("google_account_image_url", googleAccountImageUrl);
    edit.commit();
  }

  public long getGoogleAccountNextFetchDataTime() {
    // 0 when no fetch time is stored, including right after setGoogleAccountName removed it.
    return preferences.getLong("google_account_next_fetch_time", 0);
  }

  public void setGoogleAccountNextFetchDataTime(long googleAccountNextFetchDataTime) {
    Editor edit = preferences.edit();
    edit.putLong("google_account_next_fetch_time", googleAccountNextFetchDataTime);
    edit.commit();
  }

  public boolean isGoogleAccountConnected() {
    return preferences.getBoolean("google_account_connected", false);
  }

  public boolean isToastSendingConfirmation() {
    return preferences.getBoolean("toast_sending_confirmation", true);
  }

  public boolean isVibratedScreenlock() {
    return preferences.getBoolean("vibrated_ringtone_screenlock", false);
  }

  public void setVibratedScreenlock(boolean vibratedScreenlock) {
    Editor edit = preferences.edit();
    edit.putBoolean("vibrated_ringtone_screenlock", vibratedScreenlock);
    edit.commit();
  }

  public boolean isPlayedRingtoneScreenlock() {
    return preferences.getBoolean("played_ringtone_screenlock", false);
  }

  public void setPlayedRingtoneScreenlock(boolean playedRingtoneScreenlock) {
    Editor edit = preferences.edit();
    edit.putBoolean("played_ringtone_screenlock", playedRingtoneScreenlock);
    edit.commit();
  }

  public boolean isNotificationSoundScreenlockOnce() {
    return preferences.getBoolean("notification_sound_screenlock_once", false);
  }

  public boolean isNotificationVibrateScreenlockOnce() {
    return preferences.getBoolean("notification_vibrate_screenlock_once", false);
  }

  public void setLastContactSyncTime(long time) {
    Editor edit = preferences.edit();
    edit.putLong("last_contact_sync_time", time);
    edit.commit();
  }

  public long getLastContactSyncTime() {
    return preferences.getLong("last_contact_sync_time", -1);
  }

  public String getCountryCode() {
    return preferences.getString("country_code", null);
  }

  public void setCountryCode(String countryCode) {
    // The old value is read first so that an unchanged code causes no write at all.
    String oldCountryCode = getCountryCode();

    // A null code is ignored and any stored code stays; setMsisdnPassword is where the stored code
    // gets cleared.
    if ((countryCode != null) && (!countryCode.equals(oldCountryCode))) {
      Editor edit = preferences.edit();
      edit.putString("country_code", countryCode);

      // String.matches needs the whole string to match, so only exactly US, CA or FR turn MMS
      // sending on; any other code leaves that flag as it was instead of turning it off.
      if (countryCode.matches("US|CA|FR")) {
        edit.putBoolean("mms_sending_enabled", true);
      }
      edit.commit();
    }
  }

  public boolean isContactSyncPending() {
    return preferences.getBoolean("pending_contact_sync", false);
  }

  public void setContactSyncPending(boolean contactSyncPending) {
    Editor edit = preferences.edit();
    edit.putBoolean("pending_contact_sync", contactSyncPending);
    edit.commit();
  }

  public boolean isCallSyncPending() {
    return preferences.getBoolean("pending_call_sync", false);
  }

  public void setCallSyncPending(boolean callSyncPending) {
    Editor edit = preferences.edit();
    edit.putBoolean("pending_call_sync", callSyncPending);
    edit.commit();
  }

  public boolean isConnectorOrderSyncPending() {
    return preferences.getBoolean("pending_connector_order_sync", false);
  }

  public void setConnectorOrderSyncPending(boolean syncPending) {
    Editor edit = preferences.edit();
    edit.putBoolean("pending_connector_order_sync", syncPending);
    edit.commit();
  }

  public MessageSyncAction.SyncMode getPendingMessageSync() {
    // Returns null both when nothing is pending and when the stored text is not a SyncMode name:
    // valueOf throws on a null or unknown name, and the catch turns that into null.
    try {
      return (SyncMode.valueOf(preferences.getString("pending_message_sync", null)));
    }
    catch (Exception e) {
      return (null);
    }
  }

  /**
   * Merges the requested mode with the one already pending before storing the result.
   */
  public void setPendingMessageSync(SyncMode mode) {
    SyncMode currentMode = getPendingMessageSync();

    // a pending GET and a pending PUSH together make up a FULL sync
    if (currentMode != null) {
      // A pending FULL absorbs any request, null included, so it stays FULL; e.g. FULL pending
      // plus GET requested stores FULL.
      if (currentMode == SyncMode.FULL) {
        mode = SyncMode.FULL;
      }
      else if (((mode == SyncMode.GET) && (currentMode == SyncMode.PUSH))
          || ((mode == SyncMode.PUSH) && (currentMode == SyncMode.GET))) {
        // Example: PUSH pending and GET requested gives FULL; GET pending and GET requested stays
        // GET; nothing pending stores the request as given.
        mode = SyncMode.FULL;
      }
    }
    Editor edit = preferences.edit();

    // Storing null removes the key, which getPendingMessageSync then reads as null.
    if (mode == null) {
      edit.putString("pending_message_sync", null);
    }
    else {
      edit.putString("pending_message_sync", mode.name());
    }
    edit.commit();
  }

  /**
   * Removes the finished mode from whatever is pending; with nothing pending it returns without
   * writing.
   */
  public void setMessageSyncCompleted(SyncMode mode) {
    SyncMode pendingMode = getPendingMessageSync();

    if (pendingMode == null) {
      return;
    }
    // Set to false only when the finished mode does not overlap the pending one, and that case
    // skips the write.
    boolean update = true;

    // a finished GET or PUSH leaves the other half of a pending FULL sync
    if (mode == SyncMode.FULL) {
      // A finished FULL clears any pending mode.
      pendingMode = null;
    }
    else if (pendingMode == SyncMode.FULL) {
      // Example: FULL pending and GET finished leaves PUSH pending; any other finished mode leaves
      // GET pending.
      pendingMode = ((mode == SyncMode.GET) ? SyncMode.PUSH : SyncMode.GET);
    }
    else if (pendingMode == mode) {
      // The finished mode equals the pending one, e.g. PUSH and PUSH, so nothing stays pending.
      pendingMode = null;
    }
    else {
      // E.g. GET pending and PUSH finished: the pending GET stays as it is.
      update = false;
    }

    if (update) {
      Editor edit = preferences.edit();

      if (pendingMode == null) {
        edit.putString("pending_message_sync", null);
      }
      else {
        edit.putString("pending_message_sync", pendingMode.name());
      }
      edit.commit();
    }
  }

  public String getMsisdn() {
    return preferences.getString("msisdn", null);
  }

  /**
   * New credentials also clear the stored country code, so the next setCountryCode call with any
   * non-null code writes it, even if the code is the same as before.
   */
  public void setMsisdnPassword(String msisdn, String password) {
    Editor edit = preferences.edit();
    edit.putString("msisdn", msisdn);
    edit.putString("password", password);
    edit.putString("country_code", null);
    edit.commit();
  }

  public void setMyMsisdn(String myMsisdn) {
    Editor edit = preferences.edit();
    edit.putString("my_msisdn", myMsisdn);
    edit.commit();
  }

  public String getPassword() {
    return preferences.getString("password", null);
  }

  public long getLastAutoSyncTime() {
    long lastAutoSyncTime = preferences.getLong("last_auto_sync_time", -1);

    if (lastAutoSyncTime == -1) {
      // The first read stores the current clock time, so this getter never returns -1; later calls
      // return that first time until setLastAutoSyncTime replaces it.
      lastAutoSyncTime = System.currentTimeMillis();
      setLastAutoSyncTime(lastAutoSyncTime);
    }
    return (lastAutoSyncTime);
  }

  public void setLastAutoSyncTime(long time) {
    Editor edit = preferences.edit();
    edit.putLong("last_auto_sync_time", time);
    edit.commit();
  }

  public boolean displayAllContacts() {
    return preferences.getBoolean("display_all_contacts", true);
  }

  public boolean isSwipeToDelete() {
    return preferences.getBoolean("swipe_to_delete", false);
  }

  public String getMyMsisdn() {
    return preferences.getString("my_msisdn", null);
  }

  public Boolean isWallpaperActivated() {
    // Boxed, but never null, because getBoolean has the false default.
    return preferences.getBoolean("wallpaper_activated", false);
  }

  public void setWallpaperActivated(Boolean wallpaperActivated) {
    Editor edit = preferences.edit();
    edit.putBoolean("wallpaper_activated", wallpaperActivated);
    edit.commit();
  }

  public String getThemeTitle() {
    // Falls back to the default_theme_name string resource when no title is stored.
    return preferences.getString("theme_title", context.getString(R.string.default_theme_name));
  }

  public Boolean isEmojiDownloaded() {
    // True only once a positive date is stored; the 0 default and any stored 0 or negative date
    // read as not downloaded.
    return ((preferences.getLong("emoji_download_date", 0) > 0));
  }

  public void setEmojiDownloadDate(long date) {
    Editor edit = preferences.edit();
    edit.putLong("emoji_download_date", date);
    edit.commit();
  }

  public String getSignature() {
    return preferences.getString("signature", null);
  }

  /**
   * The value is committed locally first; only with sync true is a settings push started
   * afterwards.
   */
  public void setSignature(String signature, boolean sync) {
    Editor edit = preferences.edit();
    edit.putString("signature", signature);
    edit.commit();

    if (sync) {
      pushToServer();
    }
  }

  public void pushToServer() {
    // Without credentials this does nothing, so callers such as setSignature still keep their
    // local change.
    if (App.getApiAuthHandler().hasCredentials()) {
      new UserSettingsTask(UserSettingsTask.SyncAction.PUSH).execute();
    }
  }

  public void setSmsUsageStartDay(int startDay) {
    Editor edit = preferences.edit();
    edit.putInt("sms_usage_start_day", startDay);
    edit.commit();
  }

  public int getInitialSyncsStatus() {
    return preferences.getInt("initial_syncs_status", 0);
  }

  public void setInitialSyncsStatus(int status) {
    Editor edit = preferences.edit();
    edit.putInt("initial_syncs_status", status);
    edit.commit();
  }

  public boolean deviceNeedsUpdate() {
    return preferences.getBoolean("device_needs_update", false);
  }

  public void setDeviceNeedsUpdate(boolean deviceNeedsUpdate) {
    Editor edit = preferences.edit();
    edit.putBoolean("device_needs_update", deviceNeedsUpdate);
    edit.commit();
  }

  public boolean isDeviceInvalidated() {
    return preferences.getBoolean("user_device_invalidated", false);
  }

  public void setDeviceInvalidated(boolean deviceInvalidated) {
    Editor edit = preferences.edit();
    edit.putBoolean("user_device_invalidated", deviceInvalidated);
    edit.commit();
  }

  public void setDeviceId(int deviceId) {
    Editor edit = preferences.edit();
    edit.putInt("user_device_id", deviceId);
    edit.commit();
  }

  public int getDeviceId() {
    // -1 means no device id is stored; useCloudServices and createDevice both test for it.
    return (preferences.getInt("user_device_id", -1));
  }

  public boolean createDevice() {
    // With credentials, exactly one of this and useCloudServices is true: this one while the id is
    // -1, the other once an id is stored.
    return ((App.getApiAuthHandler().hasCredentials()) && (getDeviceId() == -1));
  }

  public boolean isNotificationEnabled() {
    return preferences.getBoolean("notification_enabled", true);
  }

  public int getNotificationReminderInterval() {
    // Falls back to an older boolean key when no interval is stored: notification_reminder true
    // gives 1, and false or missing gives 0.
    return (preferences.getInt("notification_reminder_interval", preferences.getBoolean("notification_reminder", false) ? 1 : 0));
  }

  public void setNotificationReminderInterval(int interval) {
    Editor edit = preferences.edit();
    edit.putInt("notification_reminder_interval", interval);
    edit.commit();
  }

  public boolean isNotificationPrivacyModeEnabled() {
    return preferences.getBoolean("notification_privacy_mode", false);
  }

  public String getNotificationSound() {
    // Defaults to the system notification sound setting URI; the groups sound below uses the same
    // default.
    return preferences.getString("notification_sound", "content://settings/system/notification_sound");
  }

  public String getNotificationSoundGroups() {
    return preferences.getString("notification_sound_groups", "content://settings/system/notification_sound");
  }

  public boolean isNotificationVibrate() {
    return preferences.getBoolean("notification_vibrate", true);
  }

  public boolean isNotificationVibrateGroups() {
    return preferences.getBoolean("notification_vibrate_groups", true);
  }

  public boolean isNotificationVibrateDefaultVibrate() {
    return preferences.getBoolean("notification_vibrate_default_vibrate", true);
  }

  public boolean isNotificationVibrateForeground() {
    return preferences.getBoolean("notification_vibrate_foreground", false);
  }

  public boolean isNotificationLed() {
    return preferences.getBoolean("notification_led", true);
  }

  public void setNotificationLed(boolean led) {
    Editor edit = preferences.edit();
    edit.putBoolean("notification_led", led);
    edit.commit();
  }

  public boolean isNotificationLedGroups() {
    return preferences.getBoolean("notification_led_groups", true);
  }

  public void setNotificationLedGroups(boolean led) {
    Editor edit = preferences.edit();
    edit.putBoolean("notification_led_groups", led);
    edit.commit();
  }

  public int getNotificationLedMessagesColor() {
    // The colour is kept as a packed int; the groups colour getter uses the same default.
    return preferences.getInt("notification_led_messages_color", -16711681);
  }

  public void setNotificationLedMessagesColor(int color) {
    Editor edit = preferences.edit();
    edit.putInt("notification_led_messages_color", color);
    edit.commit();
  }

  public int getNotificationLedGroupsColor() {
    return preferences.getInt("notification_led_groups_color", -16711681);
  }

  public void setNotificationLedGroupsColor(int color) {
    Editor edit = preferences.edit();
    edit.putInt("notification_led_groups_color", color);
    edit.commit();
  }

  public Boolean isDebug() {
    // A stored debug flag overrides the logcat boolean resource.
    return preferences.getBoolean("debug", context.getResources().getBoolean(R.bool.logcat));
  }

  public String getAppCrashException() {
    return preferences.getString("app_crash", null);
  }

  public void setAppCrashException(String exception) {
    Editor edit = preferences.edit();
    edit.putString("app_crash", exception);
    edit.commit();
  }

  public boolean isDeliveryReportEnabled() {
    return preferences.getBoolean("delivery_report_enabled", false);
  }

  public boolean isToastDeliveryConfirmation() {
    return preferences.getBoolean("toast_delivery_confirmation", false);
  }

  public boolean isNotificationVibrateDeliveryConfirmation() {
    return preferences.getBoolean("notification_vibrate_delivery_confirmation", false);
  }

  public boolean isNotificationVibrateSendingConfirmation() {
    return preferences.getBoolean("notification_vibrate_sending_confirmation", false);
  }

  public String getNotificationSoundDelivery() {
    return preferences.getString("notification_sound_delivery_confirmation", null);
  }

  public String getNotificationSoundSending() {
    return preferences.getString("notification_sound_sending_confirmation", null);
  }

  public int getChangelogShownVersion() {
    return preferences.getInt("changelog_shown_version", 0);
  }

  public void setChangelogShownVersion(int changelogShownVersion) {
    Editor edit = preferences.edit();
    edit.putInt("changelog_shown_version", changelogShownVersion);
    edit.commit();
  }

  public boolean isSnapMode() {
    return preferences.getBoolean("snap_mode", false);
  }

  public boolean isMmsSendingEnabled() {
    return (preferences.getBoolean("mms_sending_enabled", false));
  }

  public void setMmsSendingEnabled(boolean enabled) {
    Editor edit = preferences.edit();
    edit.putBoolean("mms_sending_enabled", enabled);
    edit.commit();
  }

  public Boolean getMmsUseApi() {
    // Three states: null until a value is first stored, so callers can tell an unset choice apart
    // from false.
    if (preferences.contains("mms_use_api")) {
      return (preferences.getBoolean("mms_use_api", true));
    }
    return (null);
  }

  public void setMmsUseApi(boolean useApi) {
    Editor edit = preferences.edit();
    edit.putBoolean("mms_use_api", useApi);
    edit.commit();
  }

  public boolean isMmsApnEnabled() {
    return (preferences.getBoolean("mms_apn_enabled", false));
  }

  public void setMmsApnEnabled(boolean enabled) {
    Editor edit = preferences.edit();
    edit.putBoolean("mms_apn_enabled", enabled);
    edit.commit();
  }

  public String getMmsApnMmsProxy() {
    return preferences.getString("mms_apn_mms_proxy", null);
  }

  public void setMmsApnMmsProxy(String mmsProxy) {
    Editor edit = preferences.edit();
    edit.putString("mms_apn_mms_proxy", mmsProxy);
    edit.commit();
  }

  public int getMmsApnMmsPort() {
    try {
      // The port is kept as text; both the "-1" default and any text that is not a number come
      // back as -1.
      return (Integer.parseInt(preferences.getString("mms_apn_mms_port", "-1")));
    }
    catch (NumberFormatException e) {
      return (-1);
    }
  }

  public void setMmsApnMmsPort(int mmsPort) {
    Editor edit = preferences.edit();
    // Written as text so getMmsApnMmsPort can parse it back, e.g. 8080 becomes "8080".
    edit.putString("mms_apn_mms_port", Integer.toString(mmsPort));
    edit.commit();
  }

  public String getMmsApnMmsc() {
    return preferences.getString("mms_apn_mmsc", null);
  }

  public void setMmsApnMmsc(String mmsc) {
    Editor edit = preferences.edit();
    edit.putString("mms_apn_mmsc", mmsc);
    edit.commit();
  }

  public int getMmsMaxMessageSize() {
    // Kept as text with "0" as default; 0 or below means no user value, so the size comes from
    // MmsConfig.getDefaultMaxMmsSize instead.
    int maxMessageSize = Integer.parseInt(preferences.getString("mms_max_message_size", "0"));
    return maxMessageSize > 0 ? maxMessageSize : MmsConfig.getDefaultMaxMmsSize(context);
  }

  public Boolean isMmsOverWifi() {
    // Three states like mms_use_api: null until a value has been stored.
    if (preferences.contains("mms_over_wifi")) {
      return (preferences.getBoolean("mms_over_wifi", false));
    }
    return (null);
  }

  public void setMmsOverWifi(boolean over_wifi) {
    Editor edit = preferences.edit();
    edit.putBoolean("mms_over_wifi", over_wifi);
    edit.commit();
  }

  public void setLastConnectorUpdateTime(long time) {
    Editor edit = preferences.edit();
    edit.putLong("last_connector_update_time", time);
    edit.commit();
  }

  public long getLastConnectorUpdateTime() {
    return (preferences.getLong("last_connector_update_time", -1));
  }

  public boolean isPushC2dmIdSuccessful() {
    return preferences.getBoolean("push_c2dm_id_successful", false);
  }

  public void setPushC2dmIdSuccessful(boolean c2dmIdSuccessful) {
    Editor edit = preferences.edit();
    edit.putBoolean("push_c2dm_id_successful", c2dmIdSuccessful);
    edit.commit();
  }

  public boolean isLastPushSuccessful() {
    return preferences.getBoolean("last_push_successful", false);
  }

  public void setPushResult(Integer result) {
    // Only a result of exactly 0 counts as success, and null or any other code records failure.
    // The null test comes first because unboxing null would throw.
    if ((result != null) && (result == 0)) {
      setLastPushSuccessful(true);
    }
    else {
      setLastPushSuccessful(false);
    }
  }

  /**
   * Private, so outcomes are recorded only through setPushResult.
   */
  private void setLastPushSuccessful(boolean lastPushSuccessful) {
    Editor edit = preferences.edit();
    edit.putBoolean("last_push_successful", lastPushSuccessful);
    edit.commit();
  }

  public boolean isC2dmIdOutdated() {
    // Defaults to true, so with no stored state the id counts as outdated.
    return preferences.getBoolean("c2dm_id_outdated", true);
  }

  public void setC2dmIdOutdated(boolean outdated) {
    Editor edit = preferences.edit();
    edit.putBoolean("c2dm_id_outdated", outdated);
    edit.commit();
  }

  public void setC2dmId(String c2dmId) {
    Editor edit = preferences.edit();
    edit.putString("c2dm_registration_id", c2dmId);
    // A null id is marked outdated; any non-null id is marked current.
    edit.putBoolean("c2dm_id_outdated", (c2dmId == null));
    edit.commit();
    // The new id has not been pushed yet, so the success flag is reset; this runs as its own
    // commit after the id write.
    setPushC2dmIdSuccessful(false);
    // Runs after both commits, so the new id and its flags are already stored when it is called.
    FcmRegistrationService.updateRegistrationId();
  }

  public String getC2dmId() {
    return preferences.getString("c2dm_registration_id", null);
  }

  public boolean useServerTimestamp() {
    // A stored flag overrides the use_server_timestamp_default boolean resource.
    return preferences.getBoolean("use_server_timestamp", context.getResources().getBoolean(R.bool.use_server_timestamp_default));
  }

  public void setSubscription(int productId, long periodEnd, int status, long updated) {
    // All four subscription fields are written in one commit rather than through separate setters.
    Editor edit = preferences.edit();
    edit.putInt("subscription_product_id", productId);
    edit.putLong("subscription_period_end", periodEnd);
    edit.putInt("subscription_status", status);
    edit.putLong("subscription_updated", updated);
    edit.commit();
  }

  public int getSubscriptionProductId() {
    return preferences.getInt("subscription_product_id", 0);
  }

  public long getSubscriptionPeriodEnd() {
    return preferences.getLong("subscription_period_end", 0);
  }

  public int getSubscriptionStatus() {
    // -1 when no status is stored, unlike the other subscription getters, which default to 0.
    return preferences.getInt("subscription_status", -1);
  }

  public void setSubscriptionStatus(int status) {
    Editor edit = preferences.edit();
    edit.putInt("subscription_status", status);
    edit.commit();
  }

  public long getSubscriptionUpdated() {
    return preferences.getLong("subscription_updated", 0);
  }

  public boolean isSubscriptionUpgradePending() {
    return preferences.getBoolean("subscription_upgrade_pending", false);
  }

  public void setSubscriptionUpgradePending(boolean pending) {
    Editor edit = preferences.edit();
    edit.putBoolean("subscription_upgrade_pending", pending);
    edit.commit();
  }

  public long getSubscriptionRunoutBlockedUntil() {
    return preferences.getLong("subscription_runout_blocked_until", 0);
  }

  public void setSubscriptionRunoutBlockedUntil(long until) {
    Editor edit = preferences.edit();
    edit.putLong("subscription_runout_blocked_until", until);
    edit.commit();
  }

  public boolean isSubscriptionRunout() {
    return preferences.getBoolean("subscription_runout", false);
  }

  public void setSubscriptionRunout(boolean runout) {
    Editor edit = preferences.edit();
    edit.putBoolean("subscription_runout", runout);
    edit.commit();
  }

  public boolean isShowEvernoteSettings() {
    return preferences.getBoolean("show_ervernote_settings", true);
  }

  public void setShowEvernoteSettings(boolean show) {
    Editor edit = preferences.edit();
    edit.putBoolean("show_ervernote_settings", show);
    edit.commit();
  }

  public boolean isPasswordChangeNecessary() {
    return preferences.getBoolean("password_change_necessary", false);
  }

  public void setPasswordChangeNecessary(boolean passwordChangeNecessary) {
    Editor edit = preferences.edit();
    edit.putBoolean("password_change_necessary", passwordChangeNecessary);
    edit.commit();
  }

  public void setAuthToken(String token) {
    Editor edit = preferences.edit();
    edit.putString("auth_token", token);
    // The creation time is the clock at storing, or 0 when the token is cleared with null,
    // matching the default of getAuthTokenCreated.
    edit.putLong("auth_token_created", (token != null) ? System.currentTimeMillis() : 0);
    edit.commit();
  }

  public String getAuthToken() {
    return preferences.getString("auth_token", null);
  }

  public long getAuthTokenCreated() {
    return preferences.getLong("auth_token_created", 0);
  }

  public void setLastVersionCode(int lastVersionCode) {
    Editor edit = preferences.edit();
    edit.putInt("last_version_code", lastVersionCode);
    edit.commit();
  }

  public int getLastVersionCode() {
    return preferences.getInt("last_version_code", 0);
  }

  public boolean isNotificationSoundForeground() {
    return preferences.getBoolean("notification_sound_foreground", true);
  }

  public boolean isAutoDeleteEnabled() {
    return preferences.getBoolean("auto_delete_messages", false);
  }

  public void setAutoDeleteEnabled(boolean enabled) {
    Editor edit = preferences.edit();
    edit.putBoolean("auto_delete_messages", enabled);
    edit.commit();
  }

  public boolean isAutoDeleteLimitChecked() {
    // Without a stored value the default comes from SyncUtil.isSyncOnly, so it reads as checked in
    // sync-only mode.
    return preferences.getBoolean("auto_delete_limit_checked", SyncUtil.isSyncOnly());
  }

  public void setAutoDeleteLimitChecked(boolean autoDeleteLimitChecked) {
    Editor edit = preferences.edit();
    edit.putBoolean("auto_delete_limit_checked", autoDeleteLimitChecked);
    edit.commit();
  }

  public int getAutoDeleteSmsLimit() {
    return (preferences.getInt("auto_delete_sms_limit", 500));
  }

  public void setAutoDeleteLowWarningLastShown(long autoDeleteLowWarningLastShown) {
    Editor edit = preferences.edit();
    edit.putLong("auto_delete_low_warning_last_shown", autoDeleteLowWarningLastShown);
    edit.commit();
  }

  public long getAutoDeleteLowWarningLastShown() {
    // -1 until a warning time has been stored.
    return (preferences.getLong("auto_delete_low_warning_last_shown", -1));
  }

  public void setAutoDeleteSmsLimit(int autoDeleteSmsLimit) {
    Editor edit = preferences.edit();
    edit.putInt("auto_delete_sms_limit", autoDeleteSmsLimit);
    edit.commit();
  }

  public void setAutoDeleteSmsTotalLimit(int autoDeleteSmsTotalLimit) {
    Editor edit = preferences.edit();
    // Once this key is stored, getAutoDeleteSmsTotalLimit no longer resets the auto-delete flags.
    edit.putInt("auto_delete_sms_total_limit", autoDeleteSmsTotalLimit);
    edit.commit();
  }

  public void setReviewDialogDisplayTime(long reviewDialogDisplayTime) {
    Editor edit = preferences.edit();
    edit.putLong("review_dialog_display_time", reviewDialogDisplayTime);
    edit.commit();
  }

  public long getReviewDialogDisplayTime() {
    return preferences.getLong("review_dialog_display_time", 0);
  }

  public void setRestoreMessages(boolean restoreMessages) {
    Editor edit = preferences.edit();
    edit.putBoolean("restore_messages", restoreMessages);
    edit.commit();
  }

  public String getRecentlyUsedEmojis() {
    // Empty string rather than null when nothing is stored.
    return preferences.getString("recent_emojis", "");
  }

  public void setRecentlyUsedEmojis(String recentlyUsedEmojis) {
    Editor edit = preferences.edit();
    edit.putString("recent_emojis", recentlyUsedEmojis);
    edit.commit();
  }

  public boolean isFirstStart() {
    return preferences.getBoolean("first_start", true);
  }

  public void setFirstStart(boolean firstStart) {
    Editor edit = preferences.edit();
    edit.putBoolean("first_start", firstStart);

    // Ending the first start also turns the default-app screen flag on in the same commit; storing
    // true leaves that flag as it was.
    if (!firstStart) {
      edit.putBoolean("show_default_app_screen", true);
    }
    edit.commit();
  }

  public boolean showDefaultAppScreen() {
    return preferences.getBoolean("show_default_app_screen", false);
  }

  public void setShowDefaultAppScreen(boolean showDefaultAppScreen) {
    Editor edit = preferences.edit();
    edit.putBoolean("show_default_app_screen", showDefaultAppScreen);
    edit.commit();
  }

  public boolean isWelcomeMessageInserted() {
    return preferences.getBoolean("welcome_message_inserted", false);
  }

  public void setWelcomeMessageInserted(boolean welcomeMessageInserted) {
    Editor edit = preferences.edit();
    edit.putBoolean("welcome_message_inserted", welcomeMessageInserted);
    edit.commit();
  }

  public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
    // Registered on the whole store, so listeners hear about every key written through this class.
    // The store holds listeners only weakly, so callers must keep their own reference.
    preferences.registerOnSharedPreferenceChangeListener(listener);
  }

  public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
    preferences.unregisterOnSharedPreferenceChangeListener(listener);
  }

  public int getAttachmentDownloadWifi() {
    // Kept as text and parsed on each read; the defaults are 2 for Wi-Fi and mobile data and -1
    // for roaming.
    return Integer.parseInt(preferences.getString("attachment_download_wifi", String.valueOf(2)));
  }

  public int getAttachmentDownloadMobileData() {
    return Integer.parseInt(preferences.getString("attachment_download_mobile_data", String.valueOf(2)));
  }

  public int getAttachmentDownloadRoaming() {
    return Integer.parseInt(
        preferences.getString("attachment_download_roaming", String.valueOf(-1)));
  }

}
