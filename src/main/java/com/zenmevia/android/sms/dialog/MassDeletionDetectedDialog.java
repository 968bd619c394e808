/*
 * Offers two reactions to a detected mass deletion, and both first record the deletion as
 * confirmed in the account preferences before acting.
 */
package com.zenmevia.android.sms.dialog;

import android.content.Context;
import android.view.View;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.account.AccountManager;
import com.zenmevia.android.sms.net.sync.SyncService;

public class MassDeletionDetectedDialog extends ContainerDialog implements View.OnClickListener {

    private View sync;
    private View restore;

    public MassDeletionDetectedDialog(Context context) {
        super(context, R.style.Mysms_Dialog);

        setContentView(R.layout.mass_deletion_detected_dialog);
        setTitle(R.string.mass_deletion_detected_title);

        sync = findViewById(R.id.sync);
        restore = findViewById(R.id.restore);

        sync.setOnClickListener(this);
        restore.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.equals(sync)) {
            // Sync choice: confirm, then start a message sync.
            App.getAccountPreferences().setMassDeleteConfirmed(true);
            SyncService.startMessageSync();
        }
        else if (view.equals(restore)) {
            App.getAccountPreferences().setMassDeleteConfirmed(true);
            // Restore choice: confirm, then invalidate the stored device id with the flag set to
            // true; no sync is started here.
            AccountManager.invalidateDeviceId(getContext(), true);
        }

        // Reached for either button, so any choice closes the dialog.
        dismiss();
    }
}
