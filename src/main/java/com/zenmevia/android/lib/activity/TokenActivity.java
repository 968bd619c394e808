/*
 * Redeems a voucher code typed by the user. A click on ok with a non-empty code runs redeemToken,
 * which shows a progress dialog, calls ShopEndpoint.redeemToken on a background thread and handles
 * the response on the main thread. Error code 0 shows the outcome in a dialog whose dismissal
 * closes the screen; any other code shows the error dialog from AlertUtil and keeps the screen
 * open with the code still typed in.
 */
package com.zenmevia.android.lib.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.net.api.ShopEndpoint;
import com.zenmevia.android.lib.util.AlertUtil;
import com.zenmevia.android.lib.util.SubscriptionUtil;
import com.zenmevia.android.theme.activity.ThemedActivity;
import com.zenmevia.api.domain.shop.ShopRedeemTokenResponse;

/**
 * Redeems a voucher code. A voucher for the subscription makes the app fetch the subscription
 * again; the user is told what the voucher gave.
 */
public class TokenActivity extends ThemedActivity implements View.OnClickListener {

    private EditText token;
    /**
     * The only view whose clicks onClick acts on.
     */
    private Button ok;

    private void redeemToken() {
        // Indeterminate; dismissed in onPostExecute whatever the outcome.
        final ProgressDialog progressDialog = ProgressDialog.show(this, null, getString(R.string.progress_redeem_voucher_text), true);

        // Read and trimmed on the main thread before the task starts, so the background thread
        // never touches the view.
        final String tokenText = token.getText().toString().trim();

        new AsyncTask<Void, Void, ShopRedeemTokenResponse>() {

            @Override
            protected ShopRedeemTokenResponse doInBackground(Void... params) {
                return ShopEndpoint.redeemToken(tokenText);
            }

            @Override
            protected void onPostExecute(ShopRedeemTokenResponse response) {
                progressDialog.dismiss();

                if (response.getErrorCode() == 0) {
                    String message;
                    // A positive subscription length marks a subscription voucher; otherwise the
                    // voucher gave free SMS, whose number goes into the message.
                    if (response.getSubscriptionLength() > 0) {
                        // Nothing waits for this reload; the confirmation is shown right away.
                        SubscriptionUtil.getInstance().getSubscription(null);
                        message = getString(R.string.token_subscription_confirmation_text);
                    } else {
                        message = getString(R.string.token_sms_confirmation_text, response.getSmsFree());
                    }

                    AlertDialog.Builder dialog = AlertUtil.createThemedDialog(TokenActivity.this, R.string.dialog_account_title, message, false);
                    dialog.setPositiveButton(R.string.button_ok_text, null);
                    // Any dismissal after a successful redemption, by OK or otherwise, ends the
                    // screen.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            finish();
                        }
                    });
                    dialog.show();
                } else {
                    AlertUtil.showDialog(TokenActivity.this, response.getErrorCode(), R.string.alert_general_title);
                }
            }
        }.execute();
    }

    @Override
    public void onClick(View view) {
        // An empty code sends nothing.
        if (view.equals(ok) && token.getText().toString().trim().length() > 0) {
            redeemToken();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.token_activity);

        initToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        token = (EditText) findViewById(R.id.token);

        ok = (Button) findViewById(R.id.ok);
        ok.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
