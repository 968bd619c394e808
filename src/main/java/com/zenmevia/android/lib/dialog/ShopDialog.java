/*
 * Runs an in-app purchase of one product against a shop service, with each network call on a
 * background task. show(product) loads the payment methods: several are offered as radio buttons
 * in this dialog, while a single one skips the dialog and goes straight to doStartWithQuestion.
 * doStart opens the payment; if it is not paid at once, its transaction id is kept and the flow
 * either opens a browser page, whose closing broadcast triggers doCheck, or polls doCheck
 * directly. A paid result shows a toast, fires action 0 and dismisses. The browser-closed receiver
 * is registered at most once and released in onStop.
 */
package com.zenmevia.android.lib.dialog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.BrowserActivity;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.net.api.ShopEndpoint;
import com.zenmevia.android.lib.util.AlertUtil;
import com.zenmevia.api.domain.config.ConfigProduct;
import com.zenmevia.api.domain.shop.ShopCheckPaymentResponse;
import com.zenmevia.api.domain.shop.ShopGetPaymentMethodsResponse;
import com.zenmevia.api.domain.shop.ShopPaymentMethod;
import com.zenmevia.api.domain.shop.ShopStartPaymentResponse;

public class ShopDialog extends BaseDialog {
    
    /**
     * Set by show before any request, and read later by doStart and by the price prompt.
     */
    ConfigProduct product;
    
    TextView textViewShopInfo;
    
    RadioGroup radioGroupPaymentMethods;
    
    Button buttonStart;
    
    /**
     * Saved from the start response when payment is still open; each doCheck polls this
     * transaction.
     */
    int transactionId;
    
    /**
     * Non-null exactly while the browser-closed receiver is registered, which keeps registration
     * and unregistration paired.
     */
    BrowserClosedReceiver browserClosedReceiver;
    
    public ShopDialog(Context context) {
        super(context);
        
        setContentView(R.layout.shop_dialog);
        
        setTitle(context.getString(R.string.shop_dialog_title));
        
        textViewShopInfo = (TextView) findViewById(R.id.shop_info);
        
        radioGroupPaymentMethods = (RadioGroup) findViewById(R.id.payment_methods);
        
        buttonStart = (Button) findViewById(R.id.start);
        buttonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing happens when no method is checked.
                ShopPaymentMethod paymentMethod = getCheckedPaymentMethod();
                if (paymentMethod != null) {
                    doStartWithQuestion(paymentMethod);
                }
            }
        });
    }
    
    /**
     * Asks the service whether the current transaction is paid. Paid ends the flow as in doStart;
     * unpaid with a redirect URL opens the browser again, without the locale parameter doStart
     * adds; unpaid without one waits 5 seconds and polls again, so polling goes on until payment,
     * a redirect or an error code.
     */
    private void doCheck() {
             
        final ProgressDialog dialog = new ProgressDialog(getContext());
        dialog.setMessage(getContext().getString(R.string.progress_shop_wait_text));
        dialog.show();
        
        new AsyncTask<Void, Void, ShopCheckPaymentResponse>() {
            
            @Override
            protected ShopCheckPaymentResponse doInBackground(Void... params) {
                ShopCheckPaymentResponse response = null;
                
                response = ShopEndpoint.checkPayment(
                        transactionId);
                
                return response;
            }
            
            @Override
            protected void onPostExecute(ShopCheckPaymentResponse response) {
                dialog.dismiss();
                
                if (response.getErrorCode() == 0) {
                    if (response.getPayed()) {
                        Toast.makeText(getContext(), R.string.info_payment_successful_text, Toast.LENGTH_LONG).show();
                        
                        fireAction(0);
                        dismiss();
                    } else {
                        if (response.getRedirectUrl() != null) {
                            doRedirect(response.getRedirectUrl());
                        } else {
                            try {
                                Thread.sleep(5000L);
                            } catch(Exception e) {}
                            
                            doCheck();
                        }
                    }
                } else {
                    // A non-zero error code is handed to AlertUtil to show under the general alert
                    // title.
                    AlertUtil.showDialog(
                            getContext(),
                            response.getErrorCode(),
                            R.string.alert_general_title);
                }
            }
            
        }.execute();
        
    }
    
    /**
     * The title extra labels the browser screen; the receiver is registered after launch so the
     * flow resumes when that screen reports it was closed.
     */
    private void doRedirect(String redirectUrl) {
        Intent intent = new Intent(getContext(), BrowserActivity.class);
        intent.setData(Uri.parse(redirectUrl));
        intent.putExtra(Intent.EXTRA_TITLE, getContext().getString(R.string.shop_dialog_title));
        getContext().startActivity(intent);
        
        registerBrowserClosedReceiver();
    }
    
    /**
     * Requests a new payment for the current product with the chosen method; the progress dialog
     * stays up until the result arrives.
     */
    private void doStart(final ShopPaymentMethod paymentMethod) {
        final ProgressDialog dialog = new ProgressDialog(getContext());
        dialog.setMessage(getContext().getString(R.string.progress_shop_start_text));
        dialog.show();
        
        new AsyncTask<Void, Void, ShopStartPaymentResponse>() {
            
            @Override
            protected ShopStartPaymentResponse doInBackground(Void... params) {
                ShopStartPaymentResponse response = null;
                
                response = ShopEndpoint.startPayment(
                        product.getId(),
                        paymentMethod.getId());

                return response;
            }
            
            @Override
            protected void onPostExecute(ShopStartPaymentResponse response) {
                dialog.dismiss();
                
                if (response.getErrorCode() == 0) {
                    if (response.getPayed()) {
                        Toast.makeText(getContext(), R.string.info_payment_successful_text, Toast.LENGTH_LONG).show();
                        
                        fireAction(0);
                        dismiss();
                    } else {
                        // Kept before branching because both the redirect path and the polling
                        // path check this transaction.
                        transactionId = response.getTransactionId();
                        
                        if (response.getRedirectUrl() != null) {
                            String redirectUrl = response.getRedirectUrl();
                            
                            // The locale goes in as a query parameter whether or not the URL
                            // already has one: with a locale string of en, pay becomes
                            // pay?locale=en and pay?x=1 becomes pay?x=1&locale=en.
                            redirectUrl += redirectUrl.contains("?") ? "&" : "?";
                            redirectUrl += "locale=";
                            redirectUrl += getContext().getString(R.string.locale);
                            
                            doRedirect(redirectUrl);
                        } else {
                            doCheck();
                        }
                    }
                } else {
                    AlertUtil.showDialog(
                            getContext(),
                            response.getErrorCode(),
                            R.string.alert_general_title);
                }
            }
            
        }.execute();
        
    }
    
    private void doStartWithQuestion(final ShopPaymentMethod paymentMethod) {
        // Non-interactive methods get a yes/cancel prompt showing the formatted price first;
        // interactive ones start at once.
        if (!paymentMethod.getInteractive()) {
            AlertDialog.Builder builder = AlertUtil.createThemedDialog(
                    getContext(),
                    R.string.dialog_shop_title,
                    getContext().getString(R.string.dialog_shop_buy_text, I18n.formatPrice(product.getPrice())),
                    true);
            builder.setPositiveButton(R.string.button_yes_text, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    doStart(paymentMethod);
                }
            });
            builder.setNegativeButton(R.string.button_cancel_text, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling the prompt cancels the whole shop dialog, not just the prompt.
                    cancel();
                }
            });
            builder.show();
        } else {
            doStart(paymentMethod);
        }
    }
    
    private ShopPaymentMethod getCheckedPaymentMethod() {
        // The checked button's tag holds the ShopPaymentMethod set in show; null comes back when
        // no view matches the checked id.
        View view = findViewById(radioGroupPaymentMethods.getCheckedRadioButtonId());
        if (view != null) {
            return (ShopPaymentMethod) view.getTag();
        }
        
        return null;
    }
    
    private void registerBrowserClosedReceiver() {
        // Guards against a second registration when the browser is opened more than once in one
        // flow.
        if (browserClosedReceiver == null) {
            browserClosedReceiver = new BrowserClosedReceiver();
            getContext().registerReceiver(browserClosedReceiver, new IntentFilter("com.zenmevia.android.lib.activity.BROWSER_CLOSED"));
        }
    }
    
    private void unregisterBrowserClosedReceiver() {
        if (browserClosedReceiver != null) {
            getContext().unregisterReceiver(browserClosedReceiver);
            browserClosedReceiver = null;
        }
    }
    
    @Override
    protected void onStop() {
        // Unregistering here ties the receiver's life to the dialog's stop; the field is cleared
        // so a later redirect registers again.
        unregisterBrowserClosedReceiver();
        
        super.onStop();
    }
    
    /**
     * Used instead of the no-argument show: the dialog itself appears only once payment methods
     * have loaded and there is more than one.
     */
    public void show(final ConfigProduct product) {
        this.product = product;
        
        final ProgressDialog dialog = new ProgressDialog(getContext());
        dialog.setMessage(getContext().getString(R.string.progress_checking_payment_methods_text));
        dialog.show();
        
        new AsyncTask<Void, Void, ShopGetPaymentMethodsResponse>() {
            
            @Override
            protected ShopGetPaymentMethodsResponse doInBackground(Void... params) {
                ShopGetPaymentMethodsResponse response = null;
                
                response = ShopEndpoint.getPaymentMethods(product.getId());
                
                return response;
            }
            
            @Override
            protected void onPostExecute(ShopGetPaymentMethodsResponse response) {
                dialog.dismiss();
                
                if (response.getErrorCode() == 0) {
                    if (response.getPaymentMethods().length > 0) {
                        for (ShopPaymentMethod paymentMethod : response.getPaymentMethods()) {
                            RadioButton button = new RadioButton(getContext());
                            button.setText(paymentMethod.getName());
                            button.setTypeface(Typeface.DEFAULT_BOLD);
                            button.setTag(paymentMethod);
                            
                            // Added to the group before checking, since the group gives the new
                            // button its id on add; only the first button gets checked, because
                            // the checked id stays -1 until then.
                            radioGroupPaymentMethods.addView(button);
                            if (radioGroupPaymentMethods.getCheckedRadioButtonId() == -1) {
                                radioGroupPaymentMethods.check(button.getId());
                            }
                        }
                        
                        // With exactly one method there is nothing to choose, so this dialog stays
                        // hidden and that method goes straight to purchase.
                        if (response.getPaymentMethods().length > 1) {
                            // The qualified super call reaches the dialog's own show from inside
                            // the task, not the show(ConfigProduct) overload.
                            ShopDialog.super.show();
                        } else {
                            doStartWithQuestion(response.getPaymentMethods()[0]);
                        }
                    } else {
                        // An empty method list is reported through AlertUtil with a fixed code.
                        AlertUtil.showDialog(getContext(), 305, R.string.alert_general_title);
                    }
                } else if (response.getErrorCode() == 101) {
                    
                    // For code 101 the conversation list is brought to the front, with CLEAR_TOP
                    // and SINGLE_TOP reusing an existing instance, and the shop dialog closes.
                    Intent intentAdditional = App.getIntentConversationList(getContext());
                    intentAdditional.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    
                    getContext().startActivity(intentAdditional);
                    
                    dismiss();
                }
            }
            
        }.execute();
    }
    
    private class BrowserClosedReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            // A browser closed with canceled=true ends the flow silently; a missing extra counts
            // as not canceled and triggers a payment check.
            if (!intent.getBooleanExtra("canceled", false)) {
                doCheck();
            }
        }
    }
}
