/*
 * Shows the user the remaining balance of each SMS connector that reports one. If the only such
 * connector is mysms, it opens CreditDialog directly. Otherwise it builds a list of
 * ConnectorCreditData rows with duplicates removed and shows them in an AlertDialog through
 * ConnectorsAdapter. Once the dialog is visible, it fetches balances asynchronously: a
 * UserGetBalanceTask for the mysms row, and a RUN_UPDATE broadcast to every other connector, whose
 * replies arrive through a BroadcastReceiver registered for the connector INFO action. Each reply
 * changes the shared row object, marks it updated and refreshes the adapter, so that row swaps its
 * progress view for the credit text.
 */
package com.zenmevia.android.sms.util;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.dialog.CreditDialog;
import com.zenmevia.android.sms.i18n.ConfigCountries;
import com.zenmevia.android.sms.i18n.I18n;
import com.zenmevia.android.sms.net.api.UserGetBalanceTask;
import com.zenmevia.android.sms.util.connectors.SmsConnectorOrderData;
import com.zenmevia.android.sms.util.connectors.SmsConnectorsCache;
import com.zenmevia.api.domain.user.UserGetBalanceResponse;

import de.ub0r.android.websms.connector.common.ConnectorCommand;
import de.ub0r.android.websms.connector.common.ConnectorSpec;

import java.util.ArrayList;
import java.util.List;

public class CreditUtil {

	/**
	 * Per-row state shared by the adapter and the asynchronous balance callbacks; credit stays
	 * null and updated stays false until a reply for that connector arrives.
	 */
	static class ConnectorCreditData {
		private SmsConnectorOrderData order;

		private String credit = null;

		/**
		 * While false the row shows a progress view instead of the credit text; a failed mysms
		 * lookup still sets it true, so the spinner stops and the row shows the null credit as
		 * empty text.
		 */
		private boolean updated = false;
	}

	static class ConnectorsAdapter extends BaseAdapter {

		private Context context;

		private List<ConnectorCreditData> creditList;

		public ConnectorsAdapter(Context context, List<ConnectorCreditData> creditList) {
			super();

			this.context = context;
			setCreditList(creditList);
		}

		/**
		 * Holds a new list of the same item objects, so callers can pass creditList again after
		 * changing items in place and the changed credit and updated values show on the next
		 * redraw.
		 */
		public void setCreditList(List<ConnectorCreditData> creditList) {
			this.creditList = new ArrayList<ConnectorCreditData>();
			this.creditList.addAll(creditList);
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
		 * Only the mysms row can be clicked; rows of other connectors are display-only.
		 */
		@Override
		public boolean isEnabled(int position) {
			ConnectorCreditData data = getItem(position);
			return data.order.isMysms();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row view when the list passes one and inflates the layout only
			// otherwise.
			View view = convertView;

			if (view == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				view = inflater.inflate(R.layout.sms_connectors_credit_item, parent, false);
			}

			final ConnectorCreditData creditData = getItem(position);
			final SmsConnectorOrderData order = creditData.order;

			final ImageView icon = (ImageView) view.findViewById(R.id.icon);
			final Bitmap b = order.getIconBitmap();
			// Prefers a bitmap supplied by the connector and falls back to its resource icon.
			if (b == null) {
				icon.setImageResource(order.getIconResource());
			} else {
				icon.setImageBitmap(b);
			}

			final TextView name = (TextView) view.findViewById(R.id.name);
			name.setText(order.getSmsConnector().getName());

			final TextView credit = (TextView) view.findViewById(R.id.credit);

			final View progress = view.findViewById(R.id.progress);

			if (creditData.updated) {
				credit.setVisibility(View.VISIBLE);
				progress.setVisibility(View.GONE);

				credit.setText(creditData.credit);
			} else {
				credit.setVisibility(View.GONE);
				progress.setVisibility(View.VISIBLE);
			}

			return view;
		}
	}

	public static void showCredit(final Context context) {
		List<SmsConnectorOrderData> list = SmsConnectorsCache.getConnectorsWithBalance();

		// A single mysms entry goes straight to the detailed CreditDialog without a list.
		if ((list.size() == 1) && (list.get(0).isMysms())) {
			// only mysms connector
			new CreditDialog(context).show();
		} else {
			// get list of connectors which provide credit info
			int indexMysms = -1;
			boolean hasOther = false;

			final List<ConnectorCreditData> creditList = new ArrayList<CreditUtil.ConnectorCreditData>();
			// The labelled loop skips any connector whose package name is already in creditList,
			// so only the first entry per package is kept; packages A, mysms, A give two rows with
			// indexMysms 1.
			outer: for (final SmsConnectorOrderData data : list) {
				for (final ConnectorCreditData exists : creditList) {
					if (exists.order.getPackageName().equals(data.getPackageName())) {
						continue outer;
					}
				}

				if (data.isMysms()) {
					// Taken before the add, so it equals the index the new row receives; the mysms
					// balance task later writes into that row.
					indexMysms = creditList.size();
				} else {
					hasOther = true;
				}

				final ConnectorCreditData c = new ConnectorCreditData();
				c.order = data;
				creditList.add(c);
			}

			final ConnectorsAdapter adapter = new ConnectorsAdapter(context, creditList);

			DialogInterface.OnDismissListener dismissListener = null;

			BroadcastReceiver receiver = null;

			// A receiver is needed only when a non-mysms connector exists, since only those
			// connectors answer by broadcast.
			if (hasOther) {
				receiver = new BroadcastReceiver() {

					@Override
					public void onReceive(Context context, Intent intent) {
						ConnectorCommand command = new ConnectorCommand(intent);
						final ConnectorSpec spec = new ConnectorSpec(intent);
						// Only commands whose type equals 2 are handled; the row is matched by
						// package name and the loop stops at the first match, which is unique
						// after the duplicate check.
						if (command.getType() == 2) {
							for (final ConnectorCreditData c : creditList) {
								if (spec.getPackage().equals(c.order.getPackageName())) {
									c.credit = spec.getBalance();
									c.updated = true;
									adapter.setCreditList(creditList);
									adapter.notifyDataSetChanged();
									break;
								}
							}
						}
					}
				};
				// Registered before the update broadcasts below are sent, so replies cannot arrive
				// before anyone is listening.
				context.registerReceiver(receiver, new IntentFilter("de.ub0r.android.websms.connector.INFO"));

				final BroadcastReceiver r = receiver;
				dismissListener = new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						// Ties the receiver's lifetime to the dialog, so no more replies are
						// handled after it closes.
						context.unregisterReceiver(r);
					}
				};
			}

			final boolean showed = showDialog(context, adapter, dismissListener);

			// Balance requests go out only when the dialog actually appeared.
			if (showed) {
				if (indexMysms != -1) {
					final int index = indexMysms;
					new UserGetBalanceTask() {

						@Override
						protected void onPostExecute(UserGetBalanceResponse result) {
							final ConnectorCreditData data = creditList.get(index);
							// An error code of 0 counts as success; on any other code credit is
							// left null, but the row is still marked updated.
							if (result.getErrorCode() == 0) {
								final StringBuilder creditInfo = new StringBuilder();
								if (result.getFreeSms() > 0) {
									String s = context.getString(R.string.credit_dialog_credit_freesms_text, result
											.getFreeSms());
									// If the formatted free-SMS text begins with "/ ", those two
									// characters are removed so the line can stand on its own
									// above the price.
									if (s.startsWith("/ ")) {
										s = s.substring(2);
									}
									creditInfo.append(s).append("\n");
								}
								creditInfo.append(I18n.formatPrice(result.getCredit()));
								data.credit = creditInfo.toString();
							}
							data.updated = true;
							adapter.setCreditList(creditList);
							adapter.notifyDataSetChanged();
						}

					}.execute();
				}
				if (hasOther) {
					final String sender = App.getAccountPreferences().getMsisdn();
					// Each update command carries the account's msisdn as sender and the country
					// dial prefix with a leading "+".
					final String dialPrefix = "+" + ConfigCountries.getInstance().getDialPrefix();

					for (final ConnectorCreditData c : creditList) {
						if (!c.order.isMysms()) {
							final ConnectorCommand command = ConnectorCommand.update(dialPrefix, sender);
							final Intent updateIntent = command.setToIntent(null);
							// The action is built from the connector's package name, so each
							// broadcast addresses one connector; FLAG_INCLUDE_STOPPED_PACKAGES
							// also lets it reach connectors in the stopped state.
							updateIntent.setAction(c.order.getPackageName() + ".RUN_UPDATE");
							updateIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
							context.sendBroadcast(updateIntent);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns false instead of throwing when the context's window is no longer valid for showing a
	 * dialog, which tells showCredit not to start any balance requests.
	 */
	private static boolean showDialog(final Context context, final ConnectorsAdapter adapter,
			DialogInterface.OnDismissListener dismissListener) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.credit_dialog_title);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

			// A click on the mysms row opens the detailed dialog; any click closes the list, and
			// the dismiss listener then unregisters the receiver.
			public void onClick(DialogInterface dialog, int item) {
				SmsConnectorOrderData data = adapter.getItem(item).order;
				if (data.isMysms()) {
					new CreditDialog(context).show();
				}
				dialog.cancel();
			}
		});

		final AlertDialog alert = builder.create();
		// The listener is null when there are no non-mysms connectors, because no receiver needs
		// to be removed then.
		alert.setOnDismissListener(dismissListener);

		boolean showed = true;
		try {
			alert.show();
		} catch (WindowManager.BadTokenException e) {
			App.warn("tried to show credit dialog but activity is no longer running");
			showed = false;
		}

		return showed;
	}
}
