/*
 * Runs a product purchase against the shop endpoint. show(product) loads the payment methods in
 * the background and either shows the picker or, with only one method, goes straight to starting
 * the payment. A payment that is not paid at once either opens a browser at a redirect URL or
 * polls checkPayment with the stored transaction id. When the browser signals it closed without
 * cancelling, polling resumes. Success shows a toast, fires action 0 and dismisses; each error
 * code goes to AlertUtil.
 */
package com.zenmevia.android.sms.dialog;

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

import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.activity.BrowserActivity;
import com.zenmevia.android.sms.i18n.I18n;
import com.zenmevia.android.sms.net.api.ShopEndpoint;
import com.zenmevia.android.sms.theme.MysmsTheme;
import com.zenmevia.android.sms.theme.ThemedBaseDialog;
import com.zenmevia.android.sms.util.AlertUtil;
import com.zenmevia.api.domain.config.ConfigProduct;
import com.zenmevia.api.domain.shop.ShopCheckPaymentResponse;
import com.zenmevia.api.domain.shop.ShopGetPaymentMethodsResponse;
import com.zenmevia.api.domain.shop.ShopPaymentMethod;
import com.zenmevia.api.domain.shop.ShopStartPaymentResponse;

public class ShopDialog extends ThemedBaseDialog {

	/**
	 * Non-null only while registered, which lets register and unregister run safely more than
	 * once.
	 */
	BrowserClosedReceiver browserClosedReceiver;

	/**
	 * Set by show(product) and read later for the price prompt and startPayment.
	 */
	ConfigProduct product;

	/**
	 * Written by doStart and read by every doCheck poll, including polls started by the receiver.
	 */
	int transactionId;

	TextView textViewShopInfo;

	RadioGroup radioGroupPaymentMethods;

	Button buttonStart;

	public ShopDialog(Context context) {
		super(context);

		setContentView(R.layout.shop_dialog);
		setTitle(context.getString(R.string.shop_dialog_title));

		textViewShopInfo = (TextView) findViewById(R.id.shop_info);
		radioGroupPaymentMethods = (RadioGroup) findViewById(R.id.payment_methods);
		buttonStart = (Button) findViewById(R.id.start);

		buttonStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShopPaymentMethod paymentMethod = getCheckedPaymentMethod();

				if (paymentMethod != null) {
					doStartWithQuestion(paymentMethod);
				}
			}
		});
	}

	@Override
	protected void onStop() {
		unregisterBrowserClosedReceiver();

		super.onStop();
	}

	/**
	 * The dialog window itself is not shown here until the method list has more than one entry.
	 */
	public void show(final ConfigProduct product) {
		this.product = product;

		final ProgressDialog dialog = new ProgressDialog(getContext());
		dialog.setMessage(getContext().getString(R.string.progress_checking_payment_methods_text));
		dialog.show();

		new AsyncTask<Void, Void, ShopGetPaymentMethodsResponse>() {
			@Override
			protected ShopGetPaymentMethodsResponse doInBackground(Void... params) {
				return ShopEndpoint.getPaymentMethods(product.getId());
			}

			@Override
			protected void onPostExecute(ShopGetPaymentMethodsResponse response) {
				dialog.dismiss();

				if (response.getErrorCode() == 0) {
					if (response.getPaymentMethods().length > 0) {
						for (ShopPaymentMethod paymentMethod : response.getPaymentMethods()) {
							RadioButton radio = new RadioButton(getContext());
							radio.setText(paymentMethod.getName());
							radio.setTypeface(Typeface.DEFAULT_BOLD);
							radio.setTag(paymentMethod);
							radioGroupPaymentMethods.addView(radio);

							// Only the first button added gets checked, because later ones see an
							// id other than -1. This relies on RadioGroup giving an id to children
							// added without one.
							if (radioGroupPaymentMethods.getCheckedRadioButtonId() == -1) {
								radioGroupPaymentMethods.check(radio.getId());
							}
						}

						if (response.getPaymentMethods().length > 1) {
							ShopDialog.super.show();
						} else {
							// A single method skips the picker, so the dialog window never
							// appears.
							doStartWithQuestion(response.getPaymentMethods()[0]);
						}
					} else {
						// An empty method list is reported under the fixed code 305.
						AlertUtil.showDialog(getContext(), 305,
								R.string.alert_general_title);
					}
				} else if (response.getErrorCode() == 101) {
					LoginDialog loginDialog = new LoginDialog(getContext());
					loginDialog.setOnActionListener(new OnActionListener() {
						@Override
						public void onAction(int action) {
							switch (action) {
								case 0:
									// retry
									ShopDialog.this.show();
									break;
								default:
									cancel();
									break;
							}
						}
					});
					loginDialog.show();
				} else {
					AlertUtil.showDialog(getContext(), response.getErrorCode(), R.string.alert_general_title);
				}
			}
		}.execute();
	}

	/**
	 * getCheckedRadioButtonId gives -1 when nothing is checked, findViewById then finds nothing,
	 * and the result is null. Otherwise it returns the method stored as the button's tag in show.
	 */
	private ShopPaymentMethod getCheckedPaymentMethod() {
		View radio = findViewById(radioGroupPaymentMethods.getCheckedRadioButtonId());

		if (radio != null) {
			return (ShopPaymentMethod) radio.getTag();
		}

		return null;
	}

	private void doStartWithQuestion(final ShopPaymentMethod paymentMethod) {
		// Non-interactive methods get a yes/cancel prompt with the formatted product price.
		// Interactive ones start at once. Cancelling the prompt cancels the whole shop dialog.
		if (!paymentMethod.getInteractive()) {
			new AlertDialog.Builder(getContext())
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.dialog_shop_title)
				.setMessage(getContext().getString(R.string.dialog_shop_buy_text, I18n.formatPrice(product.getPrice())))
				.setPositiveButton(R.string.button_yes_text, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						doStart(paymentMethod);
					}
				})
				.setNegativeButton(R.string.button_cancel_text, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cancel();
					}
				}).show();
		} else {
			doStart(paymentMethod);
		}
	}

	private void doStart(final ShopPaymentMethod paymentMethod) {
		final ProgressDialog dialog = new ProgressDialog(getContext());
		dialog.setMessage(getContext().getString(R.string.progress_shop_start_text));
		dialog.show();

		new AsyncTask<Void, Void, ShopStartPaymentResponse>() {
			@Override
			protected ShopStartPaymentResponse doInBackground(Void... params) {
				return ShopEndpoint.startPayment(product.getId(), paymentMethod.getId());
			}

			@Override
			protected void onPostExecute(ShopStartPaymentResponse response) {
				dialog.dismiss();

				if (response.getErrorCode() == 0) {
					// Paid at once means no transaction needs tracking.
					if (response.getPayed()) {
						Toast.makeText(getContext(), R.string.info_payment_successful_text, Toast.LENGTH_LONG).show();
						fireAction(0);
						dismiss();
					} else {
						transactionId = response.getTransactionId();

						if (response.getRedirectUrl() != null) {
							String url = response.getRedirectUrl();
							// Adds the locale as a further query parameter. For example, "pay"
							// becomes "pay?locale=xx" and "pay?a=1" becomes "pay?a=1&locale=xx",
							// with xx taken from the locale string resource.
							url += (url.contains("?") ? "&" : "?") + "locale=" + getContext().getString(R.string.locale);

							doRedirect(url);
						} else {
							doCheck();
						}
					}
				} else {
					AlertUtil.showDialog(getContext(), response.getErrorCode(), R.string.alert_general_title);
				}
			}
		}.execute();
	}

	/**
	 * Polls until the server reports paid, returns a redirect URL or returns an error code. A
	 * redirect URL here is opened without the locale parameter.
	 */
	private void doCheck() {
		final ProgressDialog dialog = new ProgressDialog(getContext());
		dialog.setMessage(getContext().getString(R.string.progress_shop_wait_text));
		dialog.show();

		new AsyncTask<Void, Void, ShopCheckPaymentResponse>() {
			@Override
			protected ShopCheckPaymentResponse doInBackground(Void... params) {
				return ShopEndpoint.checkPayment(transactionId);
			}

			@Override
			protected void onPostExecute(ShopCheckPaymentResponse response) {
				dialog.dismiss();

				if (response.getErrorCode() == 0) {
					if (response.getPayed()) {
						Toast.makeText(getContext(), R.string.info_payment_successful_text, Toast.LENGTH_LONG).show();
						fireAction(0);
						dismiss();
					} else if (response.getRedirectUrl() != null) {
						doRedirect(response.getRedirectUrl());
					} else {
						// Waits 5000 ms inside onPostExecute before starting the next poll, so a
						// pending payment is checked about every five seconds plus the request
						// time.
						try {
							Thread.sleep(5000);
						} catch (Exception e) {
						}

						doCheck();
					}
				} else {
					AlertUtil.showDialog(getContext(), response.getErrorCode(), R.string.alert_general_title);
				}
			}
		}.execute();
	}

	/**
	 * Registers the receiver after the browser starts, so its close broadcast restarts polling for
	 * the same transactionId.
	 */
	private void doRedirect(String url) {
		Intent intent = new Intent(getContext(), BrowserActivity.class);
		intent.setData(Uri.parse(url));
		intent.putExtra(Intent.EXTRA_TITLE, getContext().getString(R.string.shop_dialog_title));
		getContext().startActivity(intent);

		registerBrowserClosedReceiver();
	}

	/**
	 * The null check keeps repeated redirects from registering a second receiver.
	 */
	private void registerBrowserClosedReceiver() {
		if (browserClosedReceiver == null) {
			browserClosedReceiver = new BrowserClosedReceiver();
			getContext().registerReceiver(browserClosedReceiver,
					new IntentFilter("com.zenmevia.android.sms.activity.BROWSER_CLOSED"));
		}
	}

	/**
	 * Called from onStop, so a close broadcast that arrives after the dialog stops starts no
	 * further poll.
	 */
	private void unregisterBrowserClosedReceiver() {
		if (browserClosedReceiver != null) {
			getContext().unregisterReceiver(browserClosedReceiver);
			browserClosedReceiver = null;
		}
	}

	@Override
	public void applyTheme(MysmsTheme theme) {
		theme.applyStyle(buttonStart, android.R.attr.buttonStyle, R.styleable.button);
	}

	private class BrowserClosedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra counts as not cancelled, so polling resumes unless the browser
			// reports true.
			if (!intent.getBooleanExtra("canceled", false)) {
				doCheck();
			}
		}
	}
}
