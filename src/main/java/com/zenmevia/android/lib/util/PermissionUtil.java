/*
 * Checks runtime permissions in two ways. The Context overload only reports whether every given
 * permission is granted, and checkRequiredPermissions can add a notification when it is not. The
 * private Activity overload collects the missing permissions and either opens PermissionActivity
 * or asks the system for them, then returns a status code. The public Activity methods feed it one
 * of the fixed permission lists, and each chooses whether the permission screen is forced.
 */
package com.zenmevia.android.lib.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zenmevia.android.lib.activity.PermissionActivity;
import com.zenmevia.android.lib.messaging.MessageNotification;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class PermissionUtil {

    // ---
    // Constants/Attributes
    // ---
    private static final String[] SMS_PERMISSIONS = new String[] {
            Manifest.permission.READ_SMS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.RECEIVE_MMS,
            Manifest.permission.RECEIVE_WAP_PUSH,
            Manifest.permission.SEND_SMS
    };
    private static final String[] CONTACT_PERMISSIONS = new String[] {
            Manifest.permission.READ_CONTACTS
    };
    private static final String[] PHONE_PERMISSIONS = new String[] {
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.READ_PHONE_STATE
    };
    private static final String[] STORAGE_PERMISSIONS = new String[] {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private static final String[] NETWORK_PERMISSIONS = new String[] {
            Manifest.permission.CHANGE_NETWORK_STATE
    };

    /**
     * Contains the five SMS permissions plus contacts, call log, phone state and both storage
     * permissions; CHANGE_NETWORK_STATE is not in this list.
     */
    private static final String[] REQUIRED_PERMISSIONS = new String[] {
            Manifest.permission.READ_SMS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.RECEIVE_MMS,
            Manifest.permission.RECEIVE_WAP_PUSH,
            Manifest.permission.SEND_SMS,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static Logger logger = Logger.getLogger(PermissionUtil.class);

    // ---
    // Public static methods
    // ---
    public static int checkNetworkPermission(Activity context, int screenOffset) {
        // The permission screen is forced here, so a missing network permission always leads to
        // PermissionActivity and a return of -3.
        return checkPermissions(context, screenOffset, true, NETWORK_PERMISSIONS);
    }

    /**
     * Returns false at the first permission that is not granted, without checking the rest; with
     * no arguments it returns true.
     */
    public static boolean checkPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    public static int checkRequiredPermission(Activity context, boolean alwaysShowPermissionScreen, int screenOffset) {
        // The caller chooses between the full permission screen, which returns -3, and the system
        // request dialog, which returns -2.
        return checkPermissions(context, screenOffset, alwaysShowPermissionScreen, REQUIRED_PERMISSIONS);
    }

    /**
     * Never prompts. When permissions are missing it can only post the missing-permission
     * notification, so it also works with a Context that is not an Activity.
     */
    public static boolean checkRequiredPermissions(Context context, boolean showNotification) {
        if (checkPermissions(context, REQUIRED_PERMISSIONS)) {
            return true;
        }

        if (showNotification) {
            MessageNotification.showPermissionMissingNotification(context);
        }
        return false;
    }

    public static int checkSmsPermission(Activity context, int screenOffset) {
        // Like checkNetworkPermission, this always sends the user to PermissionActivity when any
        // SMS permission is missing.
        return checkPermissions(context, screenOffset, true, SMS_PERMISSIONS);
    }


    // ---
    // Private static methods
    // ---
    private static int checkPermissions(Activity context, int screenOffset, boolean alwaysShowPermissionScreen, String... permissions) {
        // Returns 0 when all are granted. Returns -3 after starting PermissionActivity with
        // request code 254. Returns -2 after handing the missing permissions to ActivityCompat.requestPermissions with
        // screenOffset.
        List<String> missingPermissions = new ArrayList<String>();
        // Example: with READ_SMS granted and SEND_SMS denied, the list ends as [SEND_SMS]; with
        // alwaysShowPermissionScreen false, only SEND_SMS is requested and -2 is returned.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }

        if (!missingPermissions.isEmpty()) {
            if (alwaysShowPermissionScreen) {
                Intent intent = new Intent(context, PermissionActivity.class);
                // Started in the caller's task so that the result is delivered back to it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Request code 254 is how the caller's onActivityResult tells this result apart;
                // the missing-permission list is not handed to the activity.
                context.startActivityForResult(intent, 254);
                return -3;
            }
            else {
                // screenOffset becomes the request code that the activity later receives in
                // onRequestPermissionsResult, so it must not be negative.
                ActivityCompat.requestPermissions(context, missingPermissions.toArray(new String[missingPermissions.size()]), screenOffset);
                return -2;
            }
        }
        else {
            return 0;
        }
    }
}
