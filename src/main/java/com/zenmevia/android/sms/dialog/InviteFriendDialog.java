/*
 * Invites one contact by a sponsored SMS. The constructor stores the contact and builds the view.
 * A tap on the send button shows a progress spinner and runs the send request on a background
 * thread. The result code then decides whether the dialog closes with a toast, closes silently, or
 * stays open behind an error alert. applyTheme styles the button and icon that initDialog looked
 * up.
 */
package com.zenmevia.android.sms.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.contact.Contact;
import com.zenmevia.android.sms.i18n.I18n;
import com.zenmevia.android.sms.net.api.SmsEndpoint;
import com.zenmevia.android.sms.theme.MysmsTheme;
import com.zenmevia.android.sms.theme.ThemedBaseDialog;
import com.zenmevia.android.sms.util.AlertUtil;
import com.zenmevia.api.domain.sms.SmsSendSponsoredResponse;

public class InviteFriendDialog extends ThemedBaseDialog implements View.OnClickListener {
    private Contact      contact;

    private TextView     header;
    private Button       send;
    private ImageView    icon;
    private ProgressDialog progress;

    public InviteFriendDialog(Context context, Contact contact) {
        super(context);
        // Must be set before initDialog, which reads the contact's name for the title and header,
        // so the contact must be non-null.
        this.contact = contact;

        initDialog();
    }

    protected void initDialog() {
        setContentView(R.layout.invite_friend_dialog);
        setTitle(getContext().getString(R.string.friends_invite_sms_title, contact.getName()));

        header = (TextView) findViewById(R.id.header);
        send = (Button) findViewById(R.id.send);

        header.setText(getContext().getString(R.string.friends_invite_sms_header, contact.getName()));
        send.setOnClickListener(this);

        icon = (ImageView) findViewById(R.id.icon);
    }

    @Override
    public void onClick(View v) {
        if (v.equals(send)) {
            progress = ProgressDialog.show(getContext(), null, getContext().getString(R.string.progress_sms_sending_text),
                            true, true);

            new AsyncTask<Void, Void, Integer>() {
                @Override
                protected Integer doInBackground(Void... params) {
                    // Runs off the main thread. The number is normalized to the API's numeric
                    // form, and the invite text comes from resources, so it follows the device
                    // language.
                    SmsSendSponsoredResponse resp = SmsEndpoint.sendSponsored(I18n.normalizeMsisdnApi(contact.getNumber()),
                                    getContext().getString(R.string.friends_invite_sms_text));

                    return resp.getErrorCode();
                }

                @Override
                protected void onPostExecute(Integer result) {
                    progress.cancel();

                    // Code 0 shows a toast and closes, and 204 closes without any message. Every
                    // other code opens an alert and leaves this dialog open so the user can try
                    // again.
                    if (result == 0) {
                        Toast.makeText(getContext(), getContext().getString(R.string.info_sms_send_text), Toast.LENGTH_SHORT)
                                        .show();
                        dismiss();
                    }
                    else if (result != 204) {
                        AlertUtil.showDialog(getContext(), result, R.string.alert_general_title);
                    }
                    else {
                        dismiss();
                    }
                }
            }.execute();
        }
    }

    @Override
    public void applyTheme(MysmsTheme theme) {
        theme.applyStyle(send, android.R.attr.buttonStyle, R.styleable.button);
        MysmsTheme.setImage(icon, theme, R.attr.newFriendIcon, R.drawable.ic_new_friend);
    }
}
