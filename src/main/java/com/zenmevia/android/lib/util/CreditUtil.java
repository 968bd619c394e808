/*
 * Shows the user's credit for every SMS connector that reports a balance. With only the mysms
 * connector it opens CreditDialog directly. Otherwise it builds a list with one row per package
 * and shows it in a themed dialog. Rows are filled in as balances arrive: mysms from
 * UserGetBalanceTask, other connectors from INFO broadcasts they send after a RUN_UPDATE
 * broadcast. Each row shows a progress view until its data is marked updated. The broadcast
 * receiver is registered before the dialog is shown and unregistered when it is dismissed.
 */
package com.zenmevia.android.lib.util;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.BadTokenException;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.dialog.CreditDialog;
import com.zenmevia.android.lib.i18n.ConfigCountries;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.net.api.UserGetBalanceTask;
import com.zenmevia.android.lib.util.connectors.SmsConnectorOrderData;
import com.zenmevia.android.lib.util.connectors.SmsConnectorsCache;
import com.zenmevia.android.theme.view.ColorableSendButton;
import com.zenmevia.api.domain.user.UserGetBalanceResponse;

import de.ub0r.android.websms.connector.common.ConnectorCommand;
import de.ub0r.android.websms.connector.common.ConnectorSpec;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class CreditUtil {

	/**
	 * Per-connector row state: credit stays null and the row shows progress until updated is true.
	 */
	static class ConnectorCreditData {

		private SmsConnectorOrderData order;
		private String credit = null;
		private boolean updated = false;

	}

	/**
	 * Holds its own copy of the list but shares the ConnectorCreditData objects with showCredit,
	 * which changes those objects, then calls setCreditList and notifyDataSetChanged.
	 */
	static class ConnectorsAdapter extends BaseAdapter {

		private List<ConnectorCreditData> creditList;
		private Context context;

		public ConnectorsAdapter(Context context,
				List<ConnectorCreditData> creditList) {
			super();
			this.context = context;
			setCreditList(creditList);
		}

		@Override
		public int getCount() {
			return creditList.size();
		}

		@Override
		public ConnectorCreditData getItem(int position) {
			return creditList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when given; both views' visibility is set every time because a
		 * recycled view may come from a row in the other state.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;
			if (view == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				view = inflater.inflate(R.layout.sms_connectors_credit_item,
						parent, false);
			}

			ConnectorCreditData creditData = getItem(position);
			SmsConnectorOrderData order = creditData.order;

			ColorableSendButton icon = (ColorableSendButton) view
					.findViewById(R.id.icon);

			icon.setColor(order.getSmsConnector().getColor());

			TextView name = (TextView) view.findViewById(R.id.name);
			name.setText(order.getSmsConnector().getName());

			TextView credit = (TextView) view.findViewById(R.id.credit);
			View progress = view.findViewById(R.id.progress);

			if (creditData.updated) {
				credit.setVisibility(View.VISIBLE);
				progress.setVisibility(View.GONE);
			} else {
				credit.setVisibility(View.GONE);
				progress.setVisibility(View.VISIBLE);
			}

			if (creditData.updated) {
				credit.setText(creditData.credit);
			}

			return view;

		}

		/**
		 * Only the mysms row is enabled, so taps on other rows never reach the dialog's click
		 * listener.
		 */
		@Override
		public boolean isEnabled(int position) {
			return getItem(position).order.isMysms();
		}

		/**
		 * Copies the list, so the adapter's count changes only through this method.
		 */
		public void setCreditList(List<ConnectorCreditData> creditList) {
			this.creditList = new ArrayList<ConnectorCreditData>();
			this.creditList.addAll(creditList);
		}

	}

	/**
	 * The most recent list dialog, kept static so the click listener can dismiss it; each
	 * showDialog call replaces it.
	 */
	private static AlertDialog alert = null;

	private static Logger logger = Logger.getLogger(CreditUtil.class);

	public static void showCredit(final Context context) {

		List<SmsConnectorOrderData> connectorsWithBalance = SmsConnectorsCache
				.getConnectorsWithBalance();

		// A single mysms connector skips the list and opens its own dialog.
		if (connectorsWithBalance.size() == 1
				&& connectorsWithBalance.get(0).isMysms()) {
			CreditDialog dialog = new CreditDialog(context);
			dialog.show();
		} else {

			boolean hasOtherConnectors = false;
			int mysmsIndex = -1;

			final List<ConnectorCreditData> creditList = new ArrayList<ConnectorCreditData>();
			for (SmsConnectorOrderData order : connectorsWithBalance) {

				// Connectors with the same package name get one row; the first order wins.
				boolean skip = false;
				for (ConnectorCreditData creditData : creditList) {
					if (creditData.order.getPackageName().equals(
							order.getPackageName())) {
						skip = true;
						break;
					}
				}

				if (skip) {
					continue;
				}

				if (order.isMysms()) {
					// Records the list position of the mysms row for the balance task to fill in
					// later.
					mysmsIndex = creditList.size();
				} else {
					hasOtherConnectors = true;
				}

				ConnectorCreditData creditData = new ConnectorCreditData();
				creditData.order = order;
				creditList.add(creditData);

			}

			final ConnectorsAdapter adapter = new ConnectorsAdapter(context,
					creditList);

			OnDismissListener onDismissListener = null;
			if (hasOtherConnectors) {

				// Only commands of type 2 are used; the reply goes to the first row whose package
				// matches the sender's.
				final BroadcastReceiver receiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {

						ConnectorCommand cmd = new ConnectorCommand(intent);
						ConnectorSpec spec = new ConnectorSpec(intent);
						if (cmd.getType() == 2) {
							for (ConnectorCreditData creditData : creditList) {
								if (spec.getPackage().equals(
										creditData.order.getPackageName())) {
									creditData.credit = spec.getBalance();
									creditData.updated = true;
									adapter.setCreditList(creditList);
									adapter.notifyDataSetChanged();
									break;
								}
							}
						}

					}
				};

				// Registered before any RUN_UPDATE broadcast goes out below, so replies sent
				// straight away are still received.
				context.registerReceiver(receiver, new IntentFilter(
						"de.ub0r.android.websms.connector.INFO"));

				onDismissListener = new OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						context.unregisterReceiver(receiver);
					}

				};

			}

			// If the activity is gone the dialog can't be shown, and no balance requests are
			// started.
			if (showDialog(context, adapter, onDismissListener) == false) {
				return;
			}

			if (mysmsIndex != -1) {
				final int index = mysmsIndex;
				new UserGetBalanceTask() {

					@Override
					protected void onPostExecute(
							UserGetBalanceResponse response) {

						// The recorded index stays valid because creditList is not changed after
						// the adapter is built.
						ConnectorCreditData creditData = creditList.get(index);

						// On an error code the row is still marked updated, so progress stops and
						// credit stays null, which shows as empty text.
						if (response.getErrorCode() == 0) {

							StringBuilder credit = new StringBuilder();

							if (response.getFreeSms() > 0) {
								String resFreeSms = context
										.getString(
												R.string.credit_dialog_credit_freesms_text,
												response.getFreeSms());

								// A leading "/ " is dropped because the free SMS text starts the
								// cell here.
								if (resFreeSms.startsWith("/ ")) {
									resFreeSms = resFreeSms.substring(2);
								}

								credit.append(resFreeSms);
								credit.append("\n");
							}

							credit.append(I18n.formatPrice(response.getCredit()));

							creditData.credit = credit.toString();

						}

						creditData.updated = true;

						adapter.setCreditList(creditList);
						adapter.notifyDataSetChanged();

					}

				}.execute();
			}

			// Asks each non-mysms connector for a balance through a command built from the country
			// dial prefix and the account's number. Each broadcast uses that package's RUN_UPDATE
			// action, is limited to that package, and reaches it even when it is stopped.
			if (hasOtherConnectors) {
				String msisdn = App.getAccountPreferences().getMsisdn();
				String dialPrefix = "+"
						+ ConfigCountries.getInstance()
								.getDialPrefix();

				for (ConnectorCreditData creditData : creditList) {
					if (!creditData.order.isMysms()) {
						Intent intent = ConnectorCommand.update(dialPrefix,
								msisdn).setToIntent(null);
						intent.setAction(creditData.order.getPackageName()
								+ ".RUN_UPDATE");
						intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

						intent.setPackage(creditData.order.getPackageName());
						context.sendBroadcast(intent);
					}
				}
			}

		}

	}

	/**
	 * Returns false when the window token is no longer valid, so the caller stops before starting
	 * balance requests.
	 */
	private static boolean showDialog(final Context context,
			final ConnectorsAdapter adapter,
			OnDismissListener onDismissListener) {

		OnClickListener onClickListener = new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// which is the list position, the same index the adapter uses.
				SmsConnectorOrderData order = adapter.getItem(which).order;

				if (order.isMysms()) {
					CreditDialog creditDialog = new CreditDialog(context);
					creditDialog.show();
				}

				alert.dismiss();

			}

		};

		try {
			alert = AlertUtil.createThemedDialog(context,
					context.getResources().getString(R.string.credit_dialog_title),
					adapter, onClickListener).show();

			alert.setOnDismissListener(onDismissListener);

			return true;
		} catch (BadTokenException e) {
			// activity is no longer running
			logger.warn("tried to show credit dialog but activity is no longer running");
			return false;
		}
	}

}
