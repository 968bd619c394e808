/*
 * Shows the user's credit balance, free SMS count and subscription state, and offers recharging,
 * voucher redemption and unsubscribing. show() first fetches the balance in a background task and
 * makes the dialog visible only after that fetch succeeds. setBalanceResponse then fills the text
 * views and keeps the response as shared state, which getCredit, the recharge path and
 * doUnsubscribe all read. Voucher redemption and unsubscribing each run a network call off the
 * main thread behind a progress dialog. On success they refresh the displayed state; on failure
 * they show a general alert built from the error code.
 */
package com.zenmevia.android.sms.dialog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.i18n.I18n;
import com.zenmevia.android.sms.net.api.ShopEndpoint;
import com.zenmevia.android.sms.net.api.UserEndpoint;
import com.zenmevia.android.sms.net.api.UserGetBalanceTask;
import com.zenmevia.android.sms.theme.MysmsTheme;
import com.zenmevia.android.sms.theme.ThemedBaseDialog;
import com.zenmevia.android.sms.util.AlertUtil;
import com.zenmevia.api.domain.shop.ShopRedeemTokenResponse;
import com.zenmevia.api.domain.user.UserDeactivateSubscriptionResponse;
import com.zenmevia.api.domain.user.UserGetBalanceResponse;

public class CreditDialog extends ThemedBaseDialog implements View.OnClickListener {
    private TextView textViewCreditInfo;
    
    private EditText token;
    private Button buttonRecharge;
    private Button buttonRedeem;
    
    private TextView textViewSubscriptionInfo;
    private Button buttonUnsubscribe;

    /**
     * Last successful balance response. It is null until a fetch succeeds, and doUnsubscribe edits
     * it in place instead of fetching again.
     */
    private UserGetBalanceResponse balanceResponse;

    public CreditDialog(Context context) {
        super(context);
        setContentView(R.layout.credit_dialog);
        setTitle(context.getString(R.string.credit_dialog_title));
        
        textViewSubscriptionInfo = (TextView) findViewById(R.id.subscription_info);
        // The subscription text is clickable and acts like the recharge button (see onClick).
        textViewSubscriptionInfo.setOnClickListener(this);
        buttonUnsubscribe = (Button) findViewById(R.id.unsubscribe);
        buttonUnsubscribe.setOnClickListener(this);
        
        textViewCreditInfo = (TextView) findViewById(R.id.credit_info);
        buttonRecharge = (Button) findViewById(R.id.recharge);
        buttonRecharge.setOnClickListener(this);
        buttonRedeem = (Button) findViewById(R.id.redeem);
        buttonRedeem.setOnClickListener(this);
        token = (EditText) findViewById(R.id.token);
        
        // Gives the divider the initial focus instead of the token field.
        findViewById(R.id.divider1).requestFocus();
        
        // This only ever makes the subscription section visible; when the check fails, the section
        // keeps the visibility set in the layout.
        if (I18n.isSubscriptionEnabled()) {
            findViewById(R.id.subscription_wrapper).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void show() {
        // Overrides show so that the dialog itself appears only after a successful balance fetch,
        // which means every call to show() runs a new fetch.
        final ProgressDialog dialog = new ProgressDialog(getContext());
        dialog.setMessage(getContext().getString(R.string.progress_checking_credit_text));
        dialog.show();
        new UserGetBalanceTask() {
            @Override
            protected void onPostExecute(final UserGetBalanceResponse response) {
                dialog.dismiss();
                // Error code 0 means success. The balance is stored and the dialog is shown
                // through super.show(), because calling this.show() would start yet another fetch.
                if (response.getErrorCode() == 0) {
                    setBalanceResponse(response);
                    CreditDialog.super.show();
                } else if (response.getErrorCode() == 101) {
                    LoginDialog loginDialog = new LoginDialog(getContext());
                    loginDialog.setOnActionListener(new BaseDialog.OnActionListener() {
                        @Override
                        public void onAction(int which) {
                            switch (which) {
                            case 0:
                                CreditDialog.this.show();
                                break;

                            default:
                                CreditDialog.this.cancel();
                                break;
                            }
                        }
                    });
                    loginDialog.show();
                } else {
                    // For any other error code an alert appears and the credit dialog is never
                    // shown.
                    AlertUtil.showDialog(getContext(), response.getErrorCode(), R.string.alert_general_title);
                }
            }
        }.execute();
    }
    
    /**
     * Reads the stored response, so it only has a value after a successful fetch has run
     * setBalanceResponse.
     */
    public double getCredit() {
        return balanceResponse.getCredit();
    }
    
    /**
     * Stores the response and rebuilds the credit line and the subscription section from it.
     * doUnsubscribe also calls it with the locally edited response.
     */
    private void setBalanceResponse(UserGetBalanceResponse response) {
        balanceResponse = response;

        StringBuilder creditInfoText = new StringBuilder();
        creditInfoText.append(getContext().getString(R.string.credit_dialog_credit_text, I18n.formatPrice(response.getCredit())));
        // The free SMS suffix is appended only when the count is positive; with 0 free SMS the
        // line holds just the formatted credit.
        if (response.getFreeSms() > 0) {
            creditInfoText.append(" ").append(getContext().getString(R.string.credit_dialog_credit_freesms_text, response.getFreeSms()));
        }
        textViewCreditInfo.setText(creditInfoText.toString());
        
        // "unpayed" and "payed" both count as an active subscription and show the unsubscribe
        // button. "deactivated" shows the period end without the button. Any other status,
        // including null (the literal is the receiver of equals), shows the no-subscription text.
        if ("unpayed".equals(response.getSubscriptionStatus()) || "payed".equals(response.getSubscriptionStatus())) {
            String date = DateFormat.getDateFormat(getContext()).format(response.getSubscriptionPeriodEnd());
            textViewSubscriptionInfo.setText(I18n.getString(getContext(), R.string.credit_dialog_subscription_active_text, response
                        .getSubscriptionSms(), date));
            buttonUnsubscribe.setVisibility(View.VISIBLE);
        } else if ("deactivated".equals(response.getSubscriptionStatus())) {
            String date = DateFormat.getDateFormat(getContext()).format(response.getSubscriptionPeriodEnd());
            textViewSubscriptionInfo.setText(I18n.getString(getContext(), R.string.credit_dialog_subscription_deactivated_text, response
                    .getSubscriptionSms(), date));
            buttonUnsubscribe.setVisibility(View.GONE);
        } else {
            textViewSubscriptionInfo.setText(I18n.getString(getContext(), R.string.credit_dialog_subscription_no_text));
            buttonUnsubscribe.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // The recharge button and the subscription text both open the purchase dialog and hand it
        // the current balance; this dialog then cancels itself.
        if (view.equals(buttonRecharge) || view.equals(textViewSubscriptionInfo)) {
            BuyCreditDialog buyCreditDialog = new BuyCreditDialog(getContext());
            buyCreditDialog.setBalanceResponse(balanceResponse);
            buyCreditDialog.show();
            cancel();
        } else if (view.equals(buttonUnsubscribe)) {
            // Asks for confirmation before deactivating. The cancel button has no listener, so it
            // only closes the alert.
            new AlertDialog.Builder(getContext()).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.dialog_subscription_title).setMessage(
                    getContext().getString(R.string.dialog_subscription_deactivate_text)).setPositiveButton(R.string.button_yes_text,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doUnsubscribe();
                        }

                    }).setNegativeButton(R.string.button_cancel_text, null).show();
        } else if (view.equals(buttonRedeem) && token.length() > 0) {
            doRedeemVoucher();
        }
    }
    
    /**
     * Sends the deactivation request in the background while a progress dialog is shown.
     */
    private void doUnsubscribe() {
        final ProgressDialog dialog = new ProgressDialog(getContext());
        dialog.setMessage(getContext().getString(R.string.progress_subscription_deactivate_text));
        dialog.show();
        
        new AsyncTask<Void, Void, UserDeactivateSubscriptionResponse>() {
            @Override
            protected UserDeactivateSubscriptionResponse doInBackground(Void... params) {
                return UserEndpoint.deactivateSubscription();
            }

            @Override
            protected void onPostExecute(UserDeactivateSubscriptionResponse response) {
                dialog.dismiss();
                
                if (response.getErrorCode() == 0) {
                    // On success the status is set to "deactivated" locally and the views are
                    // redrawn. The subscription text switches to its deactivated form and the
                    // unsubscribe button is hidden, with no new balance request.
                    balanceResponse.setSubscriptionStatus("deactivated");
                    setBalanceResponse(balanceResponse);
                } else {
                    AlertUtil.showDialog(getContext(), response.getErrorCode(), R.string.alert_general_title);
                }
            }
        }.execute();
    }

    /**
     * Hides the keyboard, then redeems the entered token in the background behind a progress
     * dialog.
     */
    private void doRedeemVoucher() {
        // hide keyboard
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(token.getWindowToken(), 0);
        
        final ProgressDialog dialog = new ProgressDialog(getContext());
        dialog.setMessage(getContext().getString(R.string.progress_redeem_voucher_text));
        dialog.show();
        new AsyncTask<Void, Void, ShopRedeemTokenResponse>() {
            @Override
            protected ShopRedeemTokenResponse doInBackground(Void... params) {
                return ShopEndpoint.redeemToken(token.getText().toString());
            }

            @Override
            protected void onPostExecute(ShopRedeemTokenResponse response) {
                dialog.dismiss();

                // On success the field is cleared, focus moves to the recharge button, and the
                // balance is fetched again so the redeemed credit appears.
                if (response.getErrorCode() == 0) {
                    token.setText("");
                    buttonRecharge.requestFocus();
                    updateBalance();
                } else {
                    AlertUtil.showDialog(getContext(), response.getErrorCode(), R.string.alert_general_title);
                }
            }
        }.execute();
    }
    
    /**
     * Runs the same fetch as show() but only refreshes the dialog that is already visible. There
     * is no login branch here, so error 101 goes to the general alert.
     */
    private void updateBalance() {
        final ProgressDialog dialog = new ProgressDialog(getContext());
        dialog.setMessage(getContext().getString(R.string.progress_checking_credit_text));
        dialog.show();
        new UserGetBalanceTask() {
            @Override
            protected void onPostExecute(final UserGetBalanceResponse response) {
                dialog.dismiss();
                if (response.getErrorCode() == 0) {
                    setBalanceResponse(response);
                } else {
                    AlertUtil.showDialog(getContext(), response.getErrorCode(), R.string.alert_general_title);
                }
            }
        }.execute();
    }
    
    @Override
    public void applyTheme(MysmsTheme theme) {
        theme.applyStyle(findViewById(R.id.header1), R.attr.dialogHeaderStyle, R.styleable.dialogHeader);
        theme.applyStyle(findViewById(R.id.header3), R.attr.dialogHeaderStyle, R.styleable.dialogHeader);
        theme.applyStyle(findViewById(R.id.divider1), R.attr.contentDividerStyle, R.styleable.contentDivider);
        theme.applyStyle(buttonUnsubscribe, android.R.attr.buttonStyle, R.styleable.button);
        theme.applyStyle(buttonRecharge, android.R.attr.buttonStyle, R.styleable.button);
        theme.applyStyle(buttonRedeem, android.R.attr.buttonStyle, R.styleable.button);
    }
}
