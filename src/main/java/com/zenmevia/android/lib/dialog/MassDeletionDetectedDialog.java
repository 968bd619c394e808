/*
 * Gives two choices after a mass deletion is detected: sync anyway, or restore. Both choices set
 * the mass-delete-confirmed flag in account preferences. Sync then starts a message sync through
 * the injected SyncManager, and restore invalidates the device id through AccountManager. Any
 * click dismisses the dialog.
 */
package com.zenmevia.android.lib.dialog;

import android.content.Context;
import android.view.View;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.account.AccountManager;
import com.zenmevia.android.lib.dagger.DaggerApp;
import com.zenmevia.android.lib.manager.SyncManager;

import javax.inject.Inject;

public class MassDeletionDetectedDialog extends ContainerDialog implements View.OnClickListener
{
  @Inject SyncManager syncManager;
  
  private View sync;
  private View restore;
  
  public MassDeletionDetectedDialog(Context context)
  {
    super(context, R.style.Mysms_Dialog);
    
    // Must run before onClick, which relies on syncManager being set.
    DaggerApp.getApplicationGraph().inject(this);
    
    setContentView(R.layout.mass_deletion_detected_dialog);
    setTitle(R.string.mass_deletion_detected_title);
    
    sync = findViewById(R.id.sync);
    restore = findViewById(R.id.restore);
    
    sync.setOnClickListener(this);
    restore.setOnClickListener(this);
  }

  @Override
  public void onClick(View v)
  {
    if(v.equals(sync))
    {
      App.getAccountPreferences().setMassDeleteConfirmed(true);
      syncManager.startMessageSync();
    }
    else if(v.equals(restore))
    {
      App.getAccountPreferences().setMassDeleteConfirmed(true);
      // Restore does not touch SyncManager. It only sets the flag and invalidates the device id.
      AccountManager.invalidateDeviceId(getContext(), true);
    }
    
    dismiss();
  }
}
