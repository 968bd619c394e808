package com.zenmevia.android.lib.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.net.api.UserCreateDeviceTask;
import com.zenmevia.android.lib.util.AlertUtil;

/**
 * Registers this phone as the account's device, showing the progress. When the account has another
 * phone (106), the user is asked whether this one takes its place, which registers it with force.
 * The message history is not restored on the new device.
 */
public class CreateDeviceActivity extends Activity {

    /**
     * Does nothing unless the account has credentials and no device. With force an earlier phone of
     * the account is replaced without asking. The context need not be an activity.
     */
    public static void createDevice(Context context, boolean force) {
        if (App.getAccountPreferences().createDevice()) {
            Intent intent = new Intent(context, CreateDeviceActivity.class);
            intent.putExtra("force", force);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            create(getIntent().getBooleanExtra("force", false));
        }
    }

    private void create(boolean force) {
        final ProgressDialog progress = ProgressDialog.show(this, getString(R.string.create_device_title),
                getString(R.string.create_device_progress_text), true, false);

        new UserCreateDeviceTask(this, force, false) {
            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                progress.dismiss();

                if (result != null && result == 106) {
                    askForce();
                } else {
                    finish();
                }
            }
        }.execute();
    }

    private void askForce() {
        AlertUtil.createThemedDialog(this, R.string.create_device_title, R.string.create_device_text, false)
                .setPositiveButton(R.string.button_yes_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        create(true);
                    }
                })
                .setNegativeButton(R.string.button_cancel_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }
}
