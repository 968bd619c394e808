/*
 * Lets the user enter by hand the verification PIN for a phone number, checks its format locally,
 * then sends it through a check-pin background task and, on success, closes with the PIN as the
 * result code. The launching intent supplies the number and a fallback mode. That mode chooses the
 * help text shown and what the second button does: send mail, or close with result -2.
 */
package com.zenmevia.android.lib.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenmevia.android.theme.util.EasyTracker;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.net.api.MsisdnVerifyCheckPinTask;
import com.zenmevia.android.lib.util.AlertUtil;
import com.zenmevia.android.lib.util.MailUtil;
import com.zenmevia.api.domain.msisdn.MsisdnVerifyCheckPinResponse;

public class MsisdnVerifySmsMtManualActivity extends Activity implements
      View.OnClickListener {

   private EditText editTextCode;

   private Button ok;

   private Button ok2;

   private TextView failedText;

   private String msisdn;

   /**
    * Read from the intent with a default of 0. Values 2 and 4 swap in other help text, and 0 makes
    * the second button send mail instead of finishing.
    */
   private int fallbackMode;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.msisdn_verify_sms_mt_manual_activity);

      Intent intent = getIntent();
      msisdn = intent.getStringExtra("msisdn");
      fallbackMode = intent.getIntExtra("fallbackMode", 0);

      editTextCode = (EditText) findViewById(R.id.code);
      failedText = (TextView) findViewById(R.id.failedText);
      // Any other mode keeps the text defined in the layout.
      if (fallbackMode == 2) {
         failedText
               .setText(getString(R.string.registration_verify_no_pin_call_text));
      } else if (fallbackMode == 4) {
         failedText
               .setText(getString(R.string.registration_verify_no_pin_sms_mo_text));
      }
      // Runs after the text is chosen, so the link is parsed from whichever text is shown.
      MailUtil.parseMailLink(this, failedText);
      ok = (Button) findViewById(R.id.ok);
      // Click wiring is skipped for a button the layout does not contain.
      if (ok != null) {
         ok.setOnClickListener(this);
      }
      ok2 = (Button) findViewById(R.id.ok2);
      if (ok2 != null) {
         ok2.setOnClickListener(this);
      }
   }

   @Override
   public void onStart() {
      super.onStart();
      EasyTracker.getInstance().activityStart(this);
   }

   @Override
   protected void onStop() {
      super.onStop();
      EasyTracker.getInstance().activityStop(this);
   }

   @Override
   public void onClick(View v) {
      if (v.equals(ok)) {
         String code = editTextCode.getText().toString();
         // Only 4 to 8 digits pass: "0123" is accepted, while "123" or "12a4" show an alert and
         // send nothing.
         if (!code.matches("\\d{4,8}")) {
            AlertDialog.Builder builder = AlertUtil.createThemedDialog(this,
                  null, R.string.alert_registration_title,
                  R.string.alert_validation_code_invalid_text, true);
            builder.setPositiveButton(getResources().getString(
                  R.string.button_ok_text), null);
            builder.show();
         } else {
            // Eight digits always fit in an int, but leading zeros are lost: "0042" becomes 42.
            final int pin = Integer.parseInt(code);

            final ProgressDialog progressDialog = ProgressDialog.show(this,
                  null, getString(R.string.progress_verifying_code_text), true);
            new MsisdnVerifyCheckPinTask(I18n.normalizeMsisdnApi(msisdn), pin) {

               @Override
               protected void onPostExecute(MsisdnVerifyCheckPinResponse response) {
                  // Dismissed before either branch, so the dialog closes on success and on error.
                  progressDialog.dismiss();

                  // An error code of 0 means the PIN was accepted.
                  if (response.getErrorCode() == 0) {
                     finish(pin);
                  } else {
                     AlertUtil.showDialog(MsisdnVerifySmsMtManualActivity.this,
                           response.getErrorCode(),
                           R.string.alert_registration_title, null);
                  }
               }

            }.execute();
         }
      } else if (v.equals(ok2)) {
         if (fallbackMode == 0) {
            MailUtil.sendMail(this);
         } else {
            finish(-2);
         }
      }
   }

   /**
    * The result code is the PIN on success, or -2 when the user picks the fallback.
    */
   private void finish(int code) {
      setResult(code);
      finish();
   }

}
