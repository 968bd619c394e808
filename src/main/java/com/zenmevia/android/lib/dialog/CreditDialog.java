/*
 * Shows the user's credit and lets them redeem a voucher or move on to buying credit. show()
 * always fetches the balance first and opens the dialog only on success. Redeeming calls
 * ShopEndpoint in the background, then refreshes the text through updateBalance. Recharge passes
 * the cached balance to a BuyCreditDialog, so that dialog can skip its own fetch, then cancels
 * this one.
 */
package com.zenmevia.android.lib.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.net.api.ShopEndpoint;
import com.zenmevia.android.lib.net.api.UserGetBalanceTask;
import com.zenmevia.android.lib.util.AlertUtil;
import com.zenmevia.api.domain.shop.ShopRedeemTokenResponse;
import com.zenmevia.api.domain.user.UserGetBalanceResponse;

public class CreditDialog extends BaseDialog implements View.OnClickListener {
    /**
     * Null until the first successful fetch; after that it holds the latest balance shown.
     */
    private UserGetBalanceResponse balanceResponse;
    private Button buttonRecharge;
    private Button buttonRedeem;
    private EditText token;
    private TextView textViewCreditInfo;

    public CreditDialog(Context context) {
        super(context);
        setContentView(R.layout.credit_dialog);
        setTitle(context.getString(R.string.credit_dialog_title));
        textViewCreditInfo = (TextView) findViewById(R.id.credit_info);
        buttonRecharge = (Button) findViewById(R.id.recharge);
        buttonRecharge.setOnClickListener(this);
        buttonRedeem = (Button) findViewById(R.id.redeem);
        buttonRedeem.setOnClickListener(this);
        token = ((EditText) findViewById(R.id.token));
    }

    private void doRedeemVoucher() {
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(token.getWindowToken(), 0);
        final ProgressDialog dialog = new ProgressDialog(getContext());
        dialog.setMessage(getContext().getString(R.string.progress_redeem_voucher_text));
        dialog.show();

        AsyncTask<Void, Void, ShopRedeemTokenResponse> task = new AsyncTask<Void, Void, ShopRedeemTokenResponse>() {

            @Override
            protected ShopRedeemTokenResponse doInBackground(Void... params) {
                return ShopEndpoint.redeemToken(token.getText().toString());
            }

            @Override
            protected void onPostExecute(ShopRedeemTokenResponse response) {
                dialog.dismiss();
                // On success the field is cleared, focus moves to recharge, and the balance is
                // fetched again while this dialog stays open.
                if (response.getErrorCode() == 0) {
                    token.setText("");
                    buttonRecharge.requestFocus();
                    updateBalance();
                } else {
                    AlertUtil.showDialog(getContext(), response.getErrorCode(), R.string.alert_general_title);
                }
            }

        };
        task.execute();
    }

    /**
     * Builds the credit line. For example, with freeSms 0 only the credit sentence appears, while
     * with 3 the free-SMS sentence follows after a space.
     */
    private void setBalanceResponse(UserGetBalanceResponse balanceResponse) {
        this.balanceResponse = balanceResponse;
        StringBuilder sb = new StringBuilder();
        sb.append(getContext().getString(R.string.credit_dialog_credit_text, I18n.formatPrice(balanceResponse.getCredit())));
        if (balanceResponse.getFreeSms() > 0) {
            sb.append(" ");
            sb.append(getContext().getString(R.string.credit_dialog_credit_freesms_text, balanceResponse.getFreeSms()));
        }

        textViewCreditInfo.setText(sb.toString());
    }

    /**
     * Unlike show(), this neither opens the dialog nor treats code 101 specially: every failure
     * becomes an alert.
     */
    private void updateBalance() {
        final ProgressDialog dialog = new ProgressDialog(getContext());
        dialog.setMessage(getContext().getString(R.string.progress_checking_credit_text));
        dialog.show();

        UserGetBalanceTask task = new UserGetBalanceTask() {

            @Override
            protected void onPostExecute(UserGetBalanceResponse response) {
                dialog.dismiss();
                if (response.getErrorCode() == 0) {
                    setBalanceResponse(response);
                } else {
                    AlertUtil.showDialog(getContext(), response.getErrorCode(), R.string.alert_general_title);
                }
            }

        };
        task.execute();
    }

    @Override
    public void onClick(View v) {
        if (v.equals(buttonRecharge)) {
            BuyCreditDialog buyCreditDialog = new BuyCreditDialog(getContext());
            // If no fetch has succeeded this passes null, and BuyCreditDialog then runs its own
            // fetch.
            buyCreditDialog.setBalanceResponse(balanceResponse);
            buyCreditDialog.show();
            cancel();
        } else if (v.equals(buttonRedeem)) {
            // An empty voucher field is ignored and no request is sent.
            if (token.length() > 0) {
                doRedeemVoucher();
            }
        }
    }

    @Override
    public void show() {
        
        final ProgressDialog dialog = new ProgressDialog(getContext());
        dialog.setMessage(getContext().getString(R.string.progress_checking_credit_text));
        dialog.show();

        UserGetBalanceTask task = new UserGetBalanceTask() {

            @Override
            protected void onPostExecute(UserGetBalanceResponse response) {
                dialog.dismiss();
                if (response.getErrorCode() == 0) {
                    setBalanceResponse(response);
                    CreditDialog.super.show();
                } else if (response.getErrorCode() == 101) {
                    Intent intent = App.getIntentConversationList(getContext());
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    getContext().startActivity(intent);
                    dismiss();
                } else {
                    AlertUtil.showDialog(getContext(), response.getErrorCode(), R.string.alert_general_title);
                }
            }

        };
        task.execute();
    }
}
