/*
 * Offers two ways to buy credit: a subscription button, shown only to users without a
 * subscription, and recharge amounts built from the configured credit products. Before the dialog
 * appears, show() fetches the user's balance behind a progress dialog. If the user isn't logged
 * in, a login dialog runs and show() is retried. Picking a product hides this dialog and opens a
 * shop dialog. Success there opens a credit dialog; any other result brings this dialog back.
 */
package com.zenmevia.android.sms.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.i18n.I18n;
import com.zenmevia.android.sms.net.api.UserGetBalanceTask;
import com.zenmevia.android.sms.theme.MysmsTheme;
import com.zenmevia.android.sms.theme.ThemedBaseDialog;
import com.zenmevia.android.sms.util.AlertUtil;
import com.zenmevia.api.domain.config.ConfigProduct;
import com.zenmevia.api.domain.user.UserGetBalanceResponse;

import java.util.List;

public class BuyCreditDialog extends ThemedBaseDialog {

    private TextView textViewTeaser;

    /**
     * Null until a balance has been fetched; show() uses it to decide whether a fetch is needed,
     * and getCredit requires it to be set.
     */
    private UserGetBalanceResponse balanceResponse;

    private Button buttonSubscribe;
    private RadioGroup radioGroupRechargeAmount;
    private Button buttonRecharge;

    public BuyCreditDialog(Context context) {
        super(context);

        setContentView(R.layout.buy_credit_dialog);
        setTitle(context.getString(R.string.buy_credit_dialog_title));

        textViewTeaser = (TextView) findViewById(R.id.teaser);

        TextView textViewSubscriptionInfo = (TextView) findViewById(R.id.subscription_info);
        textViewSubscriptionInfo
                .setText(I18n.getString(context, R.string.buy_credit_dialog_subscription_text));

        buttonSubscribe = (Button) findViewById(R.id.subscribe);
        buttonSubscribe.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The tag is set only by setBalanceResponse; while it is unset, the button does
                // nothing.
                ConfigProduct product = (ConfigProduct) buttonSubscribe.getTag();
                if (product != null) {
                    callShop(product);
                }
            }
        });

        radioGroupRechargeAmount = (RadioGroup) findViewById(R.id.recharge_amount);
        List<ConfigProduct> creditProducts = I18n.getCreditProducts();
        // With no credit products, the recharge section is hidden and no radio buttons exist.
        if (creditProducts.size() > 0) {
            for (ConfigProduct product : creditProducts) {
                RadioButton radioButton = new RadioButton(getContext());
                radioButton.setText(I18n.formatPrice(product.getPrice()));
                radioButton.setTypeface(Typeface.DEFAULT_BOLD);
                // Each button carries its product in its tag, which getCheckedRechargeProduct
                // reads back.
                radioButton.setTag(product);
                radioGroupRechargeAmount.addView(radioButton);

                // The group gives each added button an id and reports -1 until one is checked, so
                // only the first button gets preselected; with three products, the first is
                // checked.
                if (radioGroupRechargeAmount.getCheckedRadioButtonId() == -1) {
                    radioGroupRechargeAmount.check(radioButton.getId());
                }
            }
        } else {
            findViewById(R.id.recharge_wrapper).setVisibility(View.GONE);
        }
        buttonRecharge = (Button) findViewById(R.id.recharge);

        buttonRecharge.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                ConfigProduct product = getCheckedRechargeProduct();
                if (product != null) {
                    callShop(product);
                }
            }
        });
    }

    @Override
    public void show() {
        // Once a balance is stored, later calls display at once; otherwise a fetch runs first and
        // display waits for its result.
        if (balanceResponse != null) {
            super.show();
        } else {
            final ProgressDialog dialog = new ProgressDialog(getContext());
            dialog.setMessage(getContext().getString(R.string.progress_checking_credit_text));
            dialog.show();

            new UserGetBalanceTask() {

                @Override
                protected void onPostExecute(UserGetBalanceResponse result) {
                    dialog.dismiss();

                    // Error code 0 means success: the balance is stored, which may reveal the
                    // subscription section, and the superclass show is called directly, skipping
                    // the fetch branch.
                    if (result.getErrorCode() == 0) {
                        setBalanceResponse(result);
                        BuyCreditDialog.super.show();
                    } else if (result.getErrorCode() == 101) {
                        LoginDialog loginDialog = new LoginDialog(BuyCreditDialog.this.getContext());
                        loginDialog.setOnActionListener(new BaseDialog.OnActionListener() {

                            @Override
                            public void onAction(int action) {
                                switch (action) {
                                    case BaseDialog.ACTION_OK:
                                        BuyCreditDialog.this.show();
                                        break;

                                    default:
                                        BuyCreditDialog.this.cancel();
                                        break;
                                }
                            }
                        });
                        loginDialog.show();
                    } else {
                        // For any other error code, a general alert appears and this dialog is not
                        // displayed.
                        AlertUtil.showDialog(BuyCreditDialog.this.getContext(), result.getErrorCode(),
                                R.string.alert_general_title);
                    }
                }
            }.execute();
        }
    }

    public void setTeaserText(CharSequence charSequence) {
        textViewTeaser.setText(charSequence);
        textViewTeaser.setVisibility(View.VISIBLE);
    }

    /**
     * Throws a NullPointerException if called before a balance response has been set.
     */
    public double getCredit() {
        return balanceResponse.getCredit();
    }

    public void setBalanceResponse(UserGetBalanceResponse balanceResponse) {
        this.balanceResponse = balanceResponse;

        // A subscription product id of 0 is treated as having no subscription. Only then, and only
        // if a subscription product is configured, is the subscription section revealed.
        if (balanceResponse.getSubscriptionProductId() == 0) {
            ConfigProduct subscriptionProduct = I18n.getSubscriptionProduct();
            if (subscriptionProduct != null) {
                buttonSubscribe.setTag(subscriptionProduct);
                findViewById(R.id.subscription_wrapper).setVisibility(View.VISIBLE);
            }
        }
    }

    private ConfigProduct getCheckedRechargeProduct() {
        // When nothing is checked, the id is -1, the lookup finds no view and null is returned.
        View view = findViewById(radioGroupRechargeAmount.getCheckedRadioButtonId());
        return view != null ? (ConfigProduct) view.getTag() : null;
    }

    private void callShop(ConfigProduct configProduct) {
        ShopDialog shopDialog = new ShopDialog(getContext());
        // ACTION_OK dismisses this dialog for good and opens a credit dialog. Any other action
        // shows this dialog again, and because the balance is already stored, no refetch happens.
        shopDialog.setOnActionListener(new BaseDialog.OnActionListener() {

            @Override
            public void onAction(int action) {
                switch (action) {
                    case BaseDialog.ACTION_OK:
                        BuyCreditDialog.this.dismiss();
                        CreditDialog creditDialog = new CreditDialog(getContext());
                        creditDialog.show();
                        break;

                    default:
                        BuyCreditDialog.this.show();
                        break;
                }
            }
        });
        shopDialog.show(configProduct);

        // Calling hide rather than dismiss keeps this dialog and its state, so the shop listener
        // can show it again.
        hide();
    }

    @Override
    public void applyTheme(MysmsTheme theme) {
        // Styles the header, the divider and both buttons from the current theme.
        theme.applyStyle(findViewById(R.id.header1), R.attr.dialogHeaderStyle,
                R.styleable.dialogHeader);
        theme.applyStyle(findViewById(R.id.divider1), R.attr.contentDividerStyle,
                R.styleable.contentDivider);

        theme.applyStyle(buttonSubscribe, android.R.attr.buttonStyle, R.styleable.button);

        theme.applyStyle(buttonRecharge, android.R.attr.buttonStyle, R.styleable.button);
    }
}
