/*
 * Dialog with a single button that starts a manual sync through the injected SyncManager. When
 * PendingJobService reports no connection, it shows an alert instead. It dismisses after the
 * button is pressed in either case.
 */
package com.zenmevia.android.lib.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.dagger.DaggerApp;
import com.zenmevia.android.lib.manager.SyncManager;
import com.zenmevia.android.lib.net.PendingJobService;
import com.zenmevia.android.lib.util.AlertUtil;

import javax.inject.Inject;

public class ManualSyncDialog extends BaseDialog implements View.OnClickListener
{
  @Inject SyncManager syncManager;
  
  private Button syncButton;
  
  public ManualSyncDialog(Context context)
  {
    super(context);
    
    // Injection has to happen here, before onClick can use syncManager.
    DaggerApp.getApplicationGraph().inject(this);
    
    setContentView(R.layout.manual_sync_dialog);
    setTitle(context.getString(R.string.preference_manual_sync_title));

    syncButton = (Button)findViewById(R.id.sync);
    syncButton.setOnClickListener(this);
  }

  @Override
  public void onClick(View v)
  {
    if(v.equals(syncButton))
    {
      if(PendingJobService.isConnected(getContext()))
      {
        syncManager.startSyncs(true, true);
      }
      else
      {
        // no connection available
        AlertUtil.showDialog(getContext(), 99, R.string.alert_general_title);
      }
      
      dismiss();
    }
  }
}
