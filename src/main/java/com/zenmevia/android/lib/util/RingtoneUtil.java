/*
 * Plays a notification sound or vibrates, after an ordered broadcast has decided whether the app
 * counts as being in the foreground. Each public method sends its broadcast with the result code
 * RESULT_OK and a final receiver. Receivers along the way can change that code, and the final
 * receiver treats any other code as foreground and calls the matching private method. The private
 * methods apply the foreground and screen-lock options from AccountPreferences, and set a flag
 * there after a sound or vibration while locked so that the "once" options can skip later ones.
 */
package com.zenmevia.android.lib.util;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

import com.zenmevia.android.lib.account.AccountPreferences;

public class RingtoneUtil {

    // ---
    // Public static methods
    // ---
    public static void playRingtone(Context context, String ringtone, AccountPreferences accountPreferences) {
        BroadcastReceiver receiver = new RingtoneResultReceiver(context, ringtone, accountPreferences);
        // RESULT_OK is the starting result code, and a null handler runs the final receiver on the
        // main thread of the context.
        context.sendOrderedBroadcast(new Intent("com.zenmevia.android.lib.PLAY_RINGTONE"), null, receiver, null, Activity.RESULT_OK, null, null);
    }

    public static void vibrate(Context context, AccountPreferences accountPreferences) {
        BroadcastReceiver receiver = new VibrateResultReceiver(context, accountPreferences);
        // Works the same way as playRingtone, with its own action and final receiver.
        context.sendOrderedBroadcast(new Intent("com.zenmevia.android.lib.VIBRATE"), null, receiver, null, Activity.RESULT_OK, null, null);
    }

    // ---
    // Private static methods
    // ---
    private static void playRingtone(Context context, String ringtone, AccountPreferences accountPreferences, boolean isForeground) {
        // do not play a sound if the app is in the foreground and sounds are disabled for that case
        if (isForeground && !accountPreferences.isNotificationSoundForeground()) {
            return;
        }

        KeyguardManager km = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
        // inKeyguardRestrictedInputMode is true while the lock screen is showing.
        boolean isScreenlock = km.inKeyguardRestrictedInputMode();

        // Example: with the screen locked, the "once" option on and the played-while-locked flag
        // already set, this returns without a sound. An empty or null ringtone also stays silent.
        if (ringtone == null || ringtone.length() == 0 || (accountPreferences.isPlayedRingtoneScreenlock() && isScreenlock && accountPreferences.isNotificationSoundScreenlockOnce())) {
            return;
        }

        // If the URI cannot be resolved to a Ringtone, the default notification sound is tried
        // next.
        Ringtone notificationRingtone = RingtoneManager.getRingtone(context, Uri.parse(ringtone));
        if (notificationRingtone == null) {
            // fall back to the default notification sound
            notificationRingtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        if (notificationRingtone != null) {
            notificationRingtone.play();
        }

        // The flag is set after any attempt while the screen is locked, even when neither ringtone
        // could be loaded.
        if (isScreenlock && accountPreferences.isNotificationSoundScreenlockOnce()) {
            accountPreferences.setPlayedRingtoneScreenlock(true);
        }
    }

    private static void vibrate(Context context, AccountPreferences accountPreferences, boolean isForeground) {
        // do not vibrate if the app is in the foreground and vibration is disabled for that case
        if (isForeground && !accountPreferences.isNotificationVibrateForeground()) {
            return;
        }

        KeyguardManager km = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
        boolean isScreenlock = km.inKeyguardRestrictedInputMode();

        // Vibration is skipped whenever the screen is locked and the flag is set. The flag is only
        // ever set when the "once" option is enabled.
        if (accountPreferences.isVibratedScreenlock() && isScreenlock) {
            return;
        }

        Vibrator v = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates once for 400 milliseconds.
        v.vibrate(400);

        if (isScreenlock && accountPreferences.isNotificationVibrateScreenlockOnce()) {
            accountPreferences.setVibratedScreenlock(true);
        }
    }

    // ---
    // Inner classes
    // ---
    private static class RingtoneResultReceiver extends BroadcastReceiver {

        // Variables
        private Context context;
        private String ringtone;
        private AccountPreferences accountPreferences;

        // Life cycle
        public RingtoneResultReceiver(Context context, String ringtone, AccountPreferences accountPreferences) {
            this.accountPreferences = accountPreferences;
            this.ringtone = ringtone;
            this.context = context;
        }

        // Overridden methods
        public void onReceive(Context context, Intent intent) {
            // Any receiver that changed the code away from RESULT_OK makes this call count as
            // foreground.
            boolean foreground = getResultCode() != Activity.RESULT_OK;

            playRingtone(context, ringtone, accountPreferences, foreground);
        }

    }

    private static class VibrateResultReceiver extends BroadcastReceiver {

        // Variables
        private Context context;
        private AccountPreferences accountPreferences;

        // Life cycle
        public VibrateResultReceiver(Context context, AccountPreferences accountPreferences) {
            this.accountPreferences = accountPreferences;
            this.context = context;
        }

        // Overridden methods
        public void onReceive(Context context, Intent intent) {
            // Uses the same foreground rule as RingtoneResultReceiver before calling the private
            // vibrate method.
            boolean foreground = getResultCode() != Activity.RESULT_OK;

            vibrate(context, accountPreferences, foreground);
        }

    }

}
