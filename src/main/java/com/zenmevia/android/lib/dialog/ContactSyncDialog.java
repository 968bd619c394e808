/*
 * Shows a dialog that lets the user start a contact sync by hand. The constructor inflates the
 * layout, sets the title and registers the dialog as the sync button's click listener. That button
 * is the one view that applyTheme later styles. A click starts a full sync through the
 * application's sync manager when the device is connected, or shows an alert otherwise, and closes
 * the dialog in both cases.
 */
package com.zenmevia.android.lib.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.dagger.DaggerApp;
import com.zenmevia.android.lib.manager.SyncManager;
import com.zenmevia.android.lib.manager.impl.DefaultSyncManager;
import com.zenmevia.android.lib.net.ConnectivityReceiver;
import com.zenmevia.android.lib.net.sync.ContactSyncAction;
import com.zenmevia.android.lib.theme.MysmsTheme;
import com.zenmevia.android.lib.theme.ThemedBaseDialog;
import com.zenmevia.android.lib.util.AlertUtil;

public class ContactSyncDialog extends ThemedBaseDialog implements View.OnClickListener {

    private Button syncButton;

    public ContactSyncDialog(Context context) {
        super(context);
        
        setContentView(R.layout.contact_sync_dialog);
        setTitle(context.getString(R.string.sync_contacts_title));
        
        syncButton = (Button)findViewById(R.id.sync);          
        syncButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Clicks from any other view are ignored entirely, so they neither start a sync nor close
        // the dialog.
        if (v.equals(syncButton)) {
            if (ConnectivityReceiver.isConnected(getContext())) {
                // A full contact sync, marked as requested by the user.
                ((DefaultSyncManager) DaggerApp.getApplicationGraph().get(SyncManager.class)).startContactSync(true, ContactSyncAction.SyncMode.FULL, 0);
            }
            else {
                // Offline, no sync is queued; the user only sees a general alert and must press
                // the button again later.
                AlertUtil.showDialog(getContext(), 99, R.string.alert_general_title);
            }
            // Dismissing after both branches means the dialog closes whether or not the sync was
            // started.
            dismiss();
        }
    }
    
    @Override
    public void applyTheme(MysmsTheme theme) {
        theme.applyStyle(syncButton, android.R.attr.buttonStyle, R.styleable.button);
    }

}
