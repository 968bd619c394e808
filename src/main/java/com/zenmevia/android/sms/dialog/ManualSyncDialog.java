/*
 * Offers a one-button manual sync: tapping it starts the sync service's syncs when the device
 * reports a connection, or shows an alert otherwise.
 */
package com.zenmevia.android.sms.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.net.ConnectivityReceiver;
import com.zenmevia.android.sms.net.sync.SyncService;
import com.zenmevia.android.sms.theme.MysmsTheme;
import com.zenmevia.android.sms.theme.ThemedBaseDialog;
import com.zenmevia.android.sms.util.AlertUtil;

public class ManualSyncDialog extends ThemedBaseDialog implements View.OnClickListener {

    private Button syncButton;

    public ManualSyncDialog(Context context) {
        super(context);

        setContentView(R.layout.manual_sync_dialog);
        setTitle(context.getString(R.string.preference_manual_sync_title));

        syncButton = (Button) findViewById(R.id.sync);
        syncButton.setOnClickListener(this);
    }

    public void onClick(View v) {
        if (v.equals(syncButton)) {
            if (ConnectivityReceiver.isConnected(getContext())) {
                SyncService.startSyncs(true, true);
            }
            else {
                // Error code 99 goes to the shared alert helper under the general title, and no
                // sync is attempted.
                AlertUtil.showDialog(getContext(), 99, R.string.alert_general_title);
            }

            // Runs in both branches, so the dialog closes whether the sync started or the alert
            // was shown.
            dismiss();
        }
    }

    @Override
    public void applyTheme(MysmsTheme theme) {
        theme.applyStyle(syncButton, android.R.attr.buttonStyle, R.styleable.button);
    }
}
