/*
 * Offers to invite a contact by sending a sponsored SMS through SmsEndpoint. The constructor
 * stores the contact, and initDialog fills the title and header with the contact's name and tints
 * the icon and dividers. Send shows a cancelable progress dialog, sends in an AsyncTask, and
 * handles the returned error code on the UI thread.
 */
package com.zenmevia.android.lib.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.contact.Contact;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.net.api.SmsEndpoint;
import com.zenmevia.android.lib.util.AlertUtil;
import com.zenmevia.android.theme.util.ThemeUtil;

public class InviteFriendDialog extends BaseDialog implements View.OnClickListener
{
  private TextView header;
  private Button send;
  private Contact contact;
  private ProgressDialog progress;
  private ImageView icon;

  public InviteFriendDialog(Context context, Contact contact)
  {
    super(context);
    this.contact = contact;
    initDialog();
  }
  
  /**
   * Must run after contact is set, because the title and header read the contact's name.
   */
  protected void initDialog()
  {
    setContentView(R.layout.invite_friend_dialog);
    setTitle(getContext().getString(R.string.friends_invite_sms_title, contact.getName()));
    header = (TextView)findViewById(R.id.header);
    send = (Button)findViewById(R.id.send);
    
    header.setText(getContext().getString(R.string.friends_invite_sms_header, contact.getName()));
    
    send.setOnClickListener(this);
    
    icon = (ImageView)findViewById(R.id.addIcon);
    icon.setImageDrawable(ThemeUtil.getTintDrawable(getContext(),
        getContext().getResources().getDrawable(R.drawable.ic_new_friend),
        R.color.primary_text_color,
        true));

    findViewById(R.id.divider1).setBackgroundColor(getContext()
        .getResources()
        .getColor(R.color.secondary_color));

    findViewById(R.id.divider2).setBackgroundColor(getContext()
        .getResources()
        .getColor(R.color.secondary_color));
  }

  @Override
  public void onClick(View v)
  {
    if(v.equals(send))
    {
      // No title, indeterminate and cancelable. The reference is kept so onPostExecute can close
      // it.
      progress = ProgressDialog.show(getContext(), null, getContext().getString(R.string.progress_sms_sending_text), true, true);
      
      new AsyncTask<Void, Void, Integer>()
      {
        @Override
        protected Integer doInBackground(Void... params)
        {
          // The number is normalised for the API and the message text comes from a string
          // resource. Only the response's error code is passed on.
          return SmsEndpoint.sendSponsored(I18n.normalizeMsisdnApi(contact.getNumber()), getContext().getString(R.string.friends_invite_sms_text)).getErrorCode();
        }
        
        @Override
        protected void onPostExecute(Integer errorCode)
        {
          progress.cancel();
          
          // Code 0 shows an optional confirmation toast and dismisses. Code 204 dismisses
          // silently. Any other code shows an alert and leaves this dialog open so the user can
          // retry.
          if(errorCode == 0)
          {
            if(App.getAccountPreferences().isToastSendingConfirmation())
            {
              Toast.makeText(getContext(), getContext().getString(R.string.info_sms_send_text), Toast.LENGTH_SHORT).show();
            }
            
            dismiss();
          }
          else if(errorCode != 204)
          {
            AlertUtil.showDialog(getContext(), errorCode, R.string.alert_general_title);
          }
          else
          {
            dismiss();
          }
        }
      }.execute();
    }
  }
}
