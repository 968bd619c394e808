/*
 * Shows a stored CRM message as a dialog and reports its viewed and clicked state to the server.
 * checkCrmEvent reads the message saved in CrmMessagePreferences. Once the message is viewed, it
 * sends whichever view or button-click report is not yet marked sent; otherwise, when the display
 * event matches and the next-show time has passed, it launches this activity. The activity reads
 * the same stored message again, shows it in a CrmMessageDialog, and finishes when the dialog is
 * dismissed or when no message is stored.
 */
package com.zenmevia.android.lib.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.zenmevia.android.lib.dialog.CrmMessageDialog;
import com.zenmevia.android.lib.net.api.CrmMessageClickedTask;
import com.zenmevia.android.lib.net.api.CrmMessageViewedTask;
import com.zenmevia.android.lib.net.socket.event.CrmMessageEvent;
import com.zenmevia.android.lib.util.CrmMessagePreferences;

public class CrmMessageActivity extends Activity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);
        
        // The activity only hosts the dialog, so its own window is kept hidden.
        setVisible(false);
        
        CrmMessageEvent message = CrmMessagePreferences.getMessage(this);
        if (message != null){
            CrmMessageDialog messageDialog = new CrmMessageDialog(this, message);
            messageDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
            messageDialog.show();
        }else{
            finish();
        }
    }

    public static void checkCrmEvent(Context context, int displayEvent) {
        CrmMessageEvent message = CrmMessagePreferences.getMessage(context);
        if (message != null) {
            long now = System.currentTimeMillis();
            if (message.isViewed()){
                if (!message.isViewSent()){
                    new CrmMessageViewedTask(message.getCrmMessageId()).execute();
                }
                // Only a positive button value is reported as a click.
                if (message.getButtonClicked() > 0 && !message.isButtonClickSent()){
                    new CrmMessageClickedTask(message.getCrmMessageId(), message.getButtonClicked()).execute();
                }
            } else if ((message.getDisplayEvent() == displayEvent
                    || message.getDisplayEvent() == 0
                    || (displayEvent == 3 && message.getDisplayEvent() == 2))
                    && message.getDateShowNext() < now) {
                // Reached when the stored event equals the given one, the stored event is 0, or
                // the stored event is 2 and the given one is 3, and the next-show time is already
                // past; NEW_TASK is needed because the context may not be an activity.
                Intent intent = new Intent(context, CrmMessageActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }
}
