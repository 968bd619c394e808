package com.zenmevia.android.lib.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.theme.ThemeableAlertBuilder;

/**
 * Shows a class 0 (flash) SMS, given as the extras pdu and format, with its sender as the title.
 * Such a message is only shown, never stored; closing the dialog closes the screen.
 */
public class ClassZeroActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SmsMessage sms = SmsMessage.createFromPdu(getIntent().getByteArrayExtra("pdu"), getIntent().getStringExtra("format"));
        String sender = App.getContactManager().getContact(sms.getDisplayOriginatingAddress(), false).getName();

        // dark, as the app's other themed alerts
        new ThemeableAlertBuilder(this, true).setTitle(sender).setMessage(sms.getDisplayMessageBody())
                .setPositiveButton(R.string.button_ok_text, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }
}
