package com.zenmevia.android.lib.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.theme.MysmsTheme;
import com.zenmevia.android.lib.theme.ThemeableAlertBuilder;

import org.apache.log4j.Logger;

/**
 * Builds alert dialogs for server response codes and a family of themed dialog builders, all
 * routed through ThemeableAlertBuilder.
 */
public class AlertUtil {

	private static Logger logger = Logger.getLogger(AlertUtil.class);

	/**
	 * 
	 * @param context
	 * @param responseCode
	 * @param title
	 * @return the builder, or null if no dialog is shown for the response code
	 */
	public static AlertDialog.Builder createDialog(final Context context, final int responseCode, final int title, final boolean darkTheme) {

		Drawable d = context.getResources().getDrawable(R.drawable.ic_dialog_info);
		
		// Every dialog starts with an info icon, the given title and an OK button that only
		// dismisses; individual codes below may replace the message or buttons.
		AlertDialog.Builder builder = new ThemeableAlertBuilder(context, darkTheme).setIcon(d).setTitle(title).setPositiveButton(R.string.button_ok_text, null);

		// Each known response code maps to one message string; codes not listed fall through to
		// the general text with the numeric code filled in.
		switch (responseCode) {
		case 103:
			builder.setMessage(R.string.alert_msisdn_already_exists_text);
			break;
		case 107:
			builder.setMessage(R.string.alert_msisdn_not_exists_text);
			break;
		case 500:
		case 501:
			builder.setMessage(R.string.alert_msisdn_invalid_text);
			break;
		case 106:
			builder.setMessage(R.string.alert_user_device_limit_exceeded_text);
			break;
		case 101:
			builder.setMessage(R.string.alert_credentials_wrong_text);
			break;
		case 400:
			builder.setMessage(R.string.alert_validation_code_invalid_text);
			break;
		case 203:
			builder.setMessage(R.string.alert_recipients_over_limit_text);
			break;
		case 401:
			// actually not an error
			builder.setMessage(R.string.info_msisdn_verify_still_valid_text);
			break;
		case 402:
			builder.setMessage(R.string.alert_validation_msisdn_blocked_text);
			break;
		case 404:
			builder.setMessage(R.string.alert_validation_check_blocked_text);
			break;
		case 104:
			builder.setMessage(R.string.alert_password_reset_blocked_text);
			break;
		case 102:
			builder.setMessage(R.string.alert_password_format_wrong_text);
			break;
		case 301:
			builder.setMessage(R.string.alert_payment_source_credit_not_enough_text);
			break;
		case 304:
			builder.setMessage(R.string.alert_payment_source_limit_exceeded_text);
			break;
		case 302:
			builder.setMessage(R.string.alert_payment_source_invalid_text);
			break;
		case 303:
			builder.setMessage(R.string.alert_payment_source_locked_text);
			break;
		case 306:
			builder.setMessage(R.string.alert_payment_not_possible_text);
			break;
		case 305:
			builder.setMessage(R.string.alert_payment_failed_text);
			break;
		// Returning null here is what lets showDialog skip this code entirely, so callers of
		// createDialog must check for null.
		case 307:
			// no dialog is shown for this code
			return null;
		case 310:
			builder.setMessage(R.string.alert_payment_token_invalid_text);
			break;
		case 311:
			builder.setMessage(R.string.alert_payment_token_used_text);
			break;
		case 312:
			builder.setMessage(R.string.alert_payment_token_limit_exceeded_text);
			break;
		// This code discards the builder prepared above and uses a themed dialog that always uses
		// the dark theme and has no OK button, ignoring the darkTheme argument.
		case 109:
			builder = createThemedDialog(context, title, R.string.alert_login_blocked_text, true);
			break;
		case 1000:
			builder.setMessage(R.string.alert_user_no_group_user);
			break;
		case 110:
			builder.setMessage(R.string.alert_subscription_already_active);
			break;
		case 98:
			builder.setMessage(R.string.alert_rate_limit_text);
			break;
		// Service unavailable replaces the OK button with a settings button and adds cancel, so
		// the user can fix connectivity.
		case 99:
			builder.setMessage(R.string.alert_service_unavailable_text);
			builder.setPositiveButton(R.string.button_settings_text, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int whichButton) {
					// open wireless settings
					try {
						// Wireless settings may not exist on every device, so a missing activity
						// falls back to the general settings screen.
						context.startActivity(App.getIntentSystemWirelessSettings());
					} catch (final ActivityNotFoundException e) {
						try {
							// try generic settings
							context.startActivity(App.getIntentSystemSettings());
						} catch (final ActivityNotFoundException ex) {
							// If neither settings screen can be opened the click only logs; the
							// dialog has already been dismissed by the button.
							logger.error("failed to open settings", ex);
						}
					}
				}
			});
			builder.setNegativeButton(R.string.button_cancel_text, null);
			break;
		case 1001:
			builder.setMessage(R.string.alert_number_group_users_exceeded);
			break;
		default:
			// Example: response code 205 shows the general text formatted with 205.
			builder.setMessage(context.getString(R.string.alert_general_text, responseCode));
		}

		return builder;
	}

	/**
	 * Creates the specified themed dialog.
	 * 
	 * @param context
	 * @param title
	 * @param message
	 */
	public static AlertDialog.Builder createThemedDialog(final Context context, final int title, final int message, final boolean showIcon) {
		// Resolves the message resource to a string and delegates; the dark theme is used because
		// the string overload defaults it to true.
		return createThemedDialog(context, title, context.getResources().getString(message), showIcon);
	}

	/**
	 * Creates the specified themed dialog.
	 * 
	 * @param context
	 * @param title
	 * @param message
	 * @param showIcon
	 * @return
	 */
	public static AlertDialog.Builder createThemedDialog(final Context context, final int title, final int message, final boolean showIcon, final boolean darkTheme) {
		return createThemedDialog(context, title, context.getResources().getString(message), showIcon, darkTheme);
	}

	/**
	 * Creates the specified themed dialog.
	 * 
	 * @param context
	 * @param title
	 * @param message
	 */
	public static AlertDialog.Builder createThemedDialog(final Context context, final int title, final String message, final boolean showIcon) {
		// Defaults to the dark theme.
		return createThemedDialog(context, title, message, showIcon, true);
	}

	/**
	 * Creates the specified themed dialog.
	 * 
	 * @param context
	 * @param title
	 * @param message
	 */
	public static AlertDialog.Builder createThemedDialog(final Context context, final int title, final String message, final boolean showIcon,
			final boolean darkTheme) {
		// No buttons are set here; callers add their own before showing.
		final AlertDialog.Builder builder = new ThemeableAlertBuilder(context, darkTheme);
		builder.setTitle(title);
		builder.setMessage(message);
		if (showIcon) {
			builder.setIcon(R.drawable.ic_dialog_info);
		}

		return builder;
	}

	/**
	 * Creates the specified themed dialog.
	 * 
	 * @param context
	 * @param title
	 * @param adapter
	 * @param listener 
	 */
	public static AlertDialog.Builder createThemedDialog(final Context context, final String title, final ListAdapter adapter, final DialogInterface.OnClickListener listener,
			final boolean darkTheme) {
		return createThemedDialog(context, darkTheme, title, adapter, listener, null);
	}

	/**
	 * Creates the specified themed dialog.
	 * 
	 * @param context
	 * @param title
	 * @param adapter
	 * @param listener 
	 */
	public static AlertDialog.Builder createThemedDialog(final Context context, final String title, final ListAdapter adapter, final DialogInterface.OnClickListener listener) {
		// Defaults to the dark theme with no icon.
		return createThemedDialog(context, true, title, adapter, listener, null);
	}

	/**
	 * Creates the specified themed dialog.
	 * 
	 * @param context
	 * @param title
	 * @param adapter
	 * @param listener 
	 */
	public static AlertDialog.Builder createThemedDialog(final Context context, final String title, final ListAdapter adapter, final DialogInterface.OnClickListener listener,
			final Drawable icon) {
		// Defaults to the dark theme.
		return createThemedDialog(context, true, title, adapter, listener, icon);
	}

	/**
	 * Creates the specified themed dialog.
	 * 
	 * @param context
	 * @param title
	 * @param adapter
	 * @param listener
	 * @return
	 */
	public static AlertDialog.Builder createThemedDialog(final Context context, final boolean darkTheme, final String title, final ListAdapter adapter,
			final DialogInterface.OnClickListener listener, final Drawable icon) {

		final ThemeableAlertBuilder builder = new ThemeableAlertBuilder(context, darkTheme);
		builder.setTitle(title);
		// set empty message
		builder.setMessage(null);
		if (icon != null) {
			builder.setIcon(icon);
		}
		builder.setAdapter(adapter, listener);

		return builder;
	}

	/**
	 * Creates the specified themed dialog.
	 * 
	 * @param context
	 * @param title
	 * @param message
	 * @param view
	 * @return
	 */
	public static AlertDialog.Builder createThemedDialog(final Context context, final String title, final String message, final View view,
			final boolean showAlertIcon) {
		// Defaults to the dark theme.
		return createThemedDialog(context, true, title, message, view, showAlertIcon);
	}

	/**
	 * Creates the specified themed dialog.
	 * 
	 * @param context
	 * @param title
	 * @param message
	 * @param view
	 * @return
	 */
	public static AlertDialog.Builder createThemedDialog(final Context context, final boolean darkTheme, final String title, final String message,
			final View view, final boolean showAlertIcon) {

		final ThemeableAlertBuilder builder = new ThemeableAlertBuilder(context, darkTheme);
		builder.setTitle(title);
		builder.setMessage(message);
		if (showAlertIcon) {
			// Uses the platform alert icon, unlike the info icon used by the other builders.
			builder.setIcon(android.R.drawable.ic_dialog_alert);
		}
		builder.setView(view);

		return builder;
	}

	/**
	 * Gives a shown platform dialog the title colour of the app's own dialogs: its title text and
	 * the divider below it. The colour comes from the app's resources, so theme may be null.
	 */
	public static void themeDialog(final Window window, final MysmsTheme theme) {
		final Context context = window.getContext();
		final int color = context.getResources().getColor(R.color.alert_dialog_title_color);

		final View divider = window.findViewById(context.getResources().getIdentifier("titleDivider", "id", "android"));
		if (divider != null) {
			divider.setBackgroundColor(color);
		}

		final View title = window.findViewById(context.getResources().getIdentifier("alertTitle", "id", "android"));
		if (title instanceof TextView) {
			((TextView) title).setTextColor(color);
		}
	}

	/**
	 * @param context
	 * @param responseCode
	 * @param title
	 */
	public static void showDialog(final Context context, final int responseCode, final int title) {
		// Defaults to the dark theme.
		showDialog(context, responseCode, title, true);
	}

	/**
	 * @param context
	 * @param responseCode
	 * @param title
	 */
	public static void showDialog(final Context context, final int responseCode, final int title, final boolean darkTheme) {
		final AlertDialog.Builder builder = createDialog(context, responseCode, title, darkTheme);

		// A null builder means the response code is meant to show nothing.
		if (builder != null) {
			try {
				builder.show();
			} catch (final WindowManager.BadTokenException e) {
				logger.warn("Activity no longer running. Not showing dialog");
			}
		}
	}

}
