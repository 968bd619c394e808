/*
 * Lets the user pick a credit product and hands it to the shop, showing itself only once a balance
 * is known. The constructor adds one radio button per product from I18n and checks the first. The
 * recharge button reads the checked button's product and passes it to callShop, which hides this
 * dialog while a ShopDialog runs and either reopens it or swaps it for a CreditDialog. show() uses
 * a balance set through setBalanceResponse, or fetches one with UserGetBalanceTask behind a
 * progress dialog.
 */
package com.zenmevia.android.lib.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.net.api.UserGetBalanceTask;
import com.zenmevia.android.lib.util.AlertUtil;
import com.zenmevia.api.domain.config.ConfigProduct;
import com.zenmevia.api.domain.user.UserGetBalanceResponse;

import java.util.List;

public class BuyCreditDialog extends BaseDialog {
    /**
     * Gate for show(): set by the caller or by a successful fetch, and never cleared here.
     */
    private UserGetBalanceResponse balanceResponse;
    private Button buttonRecharge;
    private TextView textViewTeaser;
    private RadioGroup radioGroupRechargeAmount;

    public BuyCreditDialog(Context context) {
        super(context);
        setContentView(R.layout.buy_credit_dialog);
        setTitle(context.getString(R.string.buy_credit_dialog_title));
        textViewTeaser = (TextView) findViewById(R.id.teaser);
        radioGroupRechargeAmount = (RadioGroup) findViewById(R.id.recharge_amount);
        
        List<ConfigProduct> creditProducts = I18n.getCreditProducts();
        if (creditProducts.size() > 0) {
            for (ConfigProduct product: creditProducts) {
                RadioButton radioButton = new RadioButton(getContext());
                radioButton.setText(I18n.formatPrice(product.getPrice()));
                radioButton.setTypeface(Typeface.DEFAULT_BOLD);
                // The product rides on the button as its tag, so getCheckedRechargeProduct can
                // recover it from the checked id alone.
                radioButton.setTag(product);
                radioGroupRechargeAmount.addView(radioButton);
                
                // -1 means no button is checked yet, so only the first product added becomes the
                // default choice.
                if (radioGroupRechargeAmount.getCheckedRadioButtonId() == -1) {
                    radioGroupRechargeAmount.check(radioButton.getId());
                }
            }
        } else {
            // With no products the picker is hidden, nothing can be checked, and the recharge
            // button then does nothing.
            findViewById(R.id.recharge_wrapper).setVisibility(View.GONE);
        }
        
        buttonRecharge = (Button) findViewById(R.id.recharge);
        buttonRecharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfigProduct product = getCheckedRechargeProduct();
                // Null when nothing is checked, so the click is ignored instead of opening an
                // empty shop.
                if (product != null) {
                    callShop(product);
                }
            }
        });
    }
    
    private void callShop(ConfigProduct product) {
        ShopDialog shopDialog = new ShopDialog(getContext());
        shopDialog.setOnActionListener(new OnActionListener() {
            @Override
            public void onAction(int id) {
                switch (id) {
                // Action 0 replaces this dialog with a CreditDialog, which fetches the balance
                // again; any other action brings this dialog back.
                case 0:
                    dismiss();
                    new CreditDialog(getContext()).show();
                    break;
                default:
                    // This is the overriding show(), which skips the fetch because a balance is
                    // already stored by the time the shop can be reached.
                    show();
                }
            }
        });
        shopDialog.show(product);
        // hide rather than dismiss keeps this dialog alive so the listener can show it again.
        hide();
    }
    
    private ConfigProduct getCheckedRechargeProduct() {
        ConfigProduct result = null;
        int id = radioGroupRechargeAmount.getCheckedRadioButtonId();
        // When no button is checked the id is -1, and the lookup then yields null.
        View radioButton = findViewById(id);
        if (radioButton != null) {
            result = (ConfigProduct) radioButton.getTag();
        }
        return result;
    }
    
    public void setBalanceResponse(UserGetBalanceResponse balanceResponse) {
        this.balanceResponse = balanceResponse;
    }
    
    @Override
    public void show() {
        if (balanceResponse != null) {
            super.show();
        } else {
            final ProgressDialog dialog = new ProgressDialog(getContext());
            dialog.setMessage(getContext().getString(R.string.progress_checking_credit_text));
            dialog.show();
    
            UserGetBalanceTask task = new UserGetBalanceTask() {
    
                @Override
                protected void onPostExecute(UserGetBalanceResponse response) {
                    dialog.dismiss();
                    // Error code 0 stores the balance and calls the base show() directly, so the
                    // fetch branch is not entered again.
                    if (response.getErrorCode() == 0) {
                        setBalanceResponse(response);
                        BuyCreditDialog.super.show();
                    } else if (response.getErrorCode() == 101) {
                        Intent intent = App.getIntentConversationList(getContext());
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        getContext().startActivity(intent);
                        dismiss();
                    } else {
                        // Other codes only raise an alert, and this dialog stays unshown.
                        AlertUtil.showDialog(getContext(), response.getErrorCode(), R.string.alert_general_title);
                    }
                }
                
            };
            task.execute();
        }
    }
}
