/*
 * Sends users to support. contactSupport prefers the configured support mail address and otherwise
 * opens the support URL through openBrowser. sendMail builds a mailto intent whose body comes from
 * getMailText, which gathers account, subscription, app, OS, device and network details.
 * parseMailLink swaps mailto links in a TextView for MailSpan instances, so tapping them also goes
 * through sendMail. openBrowser tries any activity that can view the URL and falls back to the
 * in-app BrowserActivity.
 */
package com.zenmevia.android.lib.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.android.lib.activity.BrowserActivity;

public final class SupportUtil {
    
    private SupportUtil() {
    }
    
    /**
     * The mail route wins whenever an address is set; if both the address and URL resources are
     * empty, nothing happens.
     */
    public static void contactSupport(Context context) {
        String mail = context.getString(R.string.support_email_address);
        if (!TextUtils.isEmpty(mail)) {
            sendMail(context, mail);
        } else {
            String url = context.getString(R.string.support_url);
            if (!TextUtils.isEmpty(url)) {
                openBrowser(context, url);
            }
        }
    }
    
    /**
     * Builds plain text with one item per line: the intro text and a blank line, an identity line,
     * an optional premium line, app name and version, the Android release ("1.0" if empty), model
     * with build id, operator name, and the active network type.
     */
    public static String getMailText(Context c) {
        AccountPreferences accountPreferences = App.getAccountPreferences();
        String mailText = c.getString(R.string.send_debug_log_mail_info_text) + "\n\n";
        // At most one identity line is written, and the phone number takes precedence over the
        // Google account name.
        if (accountPreferences.getMsisdn() != null) {
            mailText += accountPreferences.getMsisdn() + "\n";
        } else if (accountPreferences.getGoogleAccountName() != null) {
            mailText += accountPreferences.getGoogleAccountName() + "\n";
        }
        if (SubscriptionUtil.getInstance().isSubscriptionActive()) {
            mailText += "Premium Status: True\n";
        }
        mailText += c.getString(R.string.application_name) + " " + App.getVersionName() + "\n";
        mailText += "Android ";
        String version = Build.VERSION.RELEASE;
        mailText += version.length() == 0 ? "1.0" : version;
        String phoneModel = Build.MODEL;
        String phoneId = Build.ID;
        // The build id is only appended after a model, so model M with id B gives "M (Build B)";
        // with no model, neither is written.
        if (phoneModel.length() > 0) {
            mailText += "\n" + phoneModel;
            if (phoneId.length() > 0) {
                mailText += " (Build " + phoneId + ")";
            }
        }

        TelephonyManager telephonyManager =
                (TelephonyManager) App.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        ConnectivityManager connectivityManager =
                (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The operator name is appended unchecked, so it can add an empty line.
        mailText += "\n" + telephonyManager.getNetworkOperatorName();

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // With no active network, no network line is added.
        if (networkInfo != null) {
            String networkTypeName = networkInfo.getTypeName();
            String networkSubTypeName = networkInfo.getSubtypeName();
            if (networkTypeName != null && networkTypeName.length() > 0) {
                mailText += "\n" + networkTypeName;
                // The subtype is only added for mobile connections, e.g. "MOBILE/LTE"; other types
                // show just their type name.
                if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE
                        && networkSubTypeName != null && networkSubTypeName.length() > 0) {
                    mailText += "/" + networkSubTypeName;
                }
            }
        }
        
        return mailText;
    }
    
    /**
     * Any exception from starting the view intent sends the URL to the in-app browser, and that
     * second start is not itself caught.
     */
    public static void openBrowser(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
        } catch (Exception e) {
            // no activity could handle the link, use our own browser in this case
            Intent intent = new Intent(context, BrowserActivity.class);
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
        }
    }
    
    /**
     * Only Spannable text is changed. Each mailto URLSpan is replaced over the same range by a
     * MailSpan holding the address without its prefix, e.g. "mailto:a@b" gives "a@b". Other URL
     * spans are left as they are.
     */
    public static void parseMailLink(Context context, TextView view) {
        if (view == null) {
            return;
        }
        CharSequence inputText = view.getText();
        if (inputText instanceof Spannable) {
            Spannable sp = (Spannable) inputText;
            URLSpan[] urls = sp.getSpans(0, inputText.length(), URLSpan.class);
            for (URLSpan url : urls) {
                int start = sp.getSpanStart(url);
                int end = sp.getSpanEnd(url);
                String urlString = url.getURL();
                if (urlString != null && urlString.startsWith("mailto:")) {
                    String mailTo = urlString.substring("mailto:".length());
                    // The old span is removed so only the MailSpan remains over that range.
                    sp.removeSpan(url);
                    sp.setSpan(new MailSpan(context, mailTo), start, end, 0);
                }
            }
            
            // Hands the edited text back to the view so it shows the replaced spans.
            view.setText(inputText);
        }
    }
    
    /**
     * A clickable span that keeps the context and a bare address and opens the support mail to
     * that address when tapped.
     */
    private static class MailSpan extends ClickableSpan {
        
        private Context context;
        private String address;

        public MailSpan(Context context, String address) {
            this.context = context;
            this.address = address;
        }

        @Override
        public void onClick(View view) {
            sendMail(context, address);
        }
        
    }
    
    /**
     * Wraps the ACTION_VIEW mailto intent, with its subject and diagnostic body, in a chooser.
     * getMailText runs at call time, so the body reflects the current state.
     */
    private static void sendMail(Context context, String mailAddress) {
        Intent in = new Intent(Intent.ACTION_VIEW);
        in.setData(Uri.parse("mailto:" + mailAddress));
        in.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.support_email_subject));
        in.putExtra(Intent.EXTRA_TEXT, getMailText(context));
        context.startActivity(Intent.createChooser(in, context.getString(R.string.preference_mailto_developer_title)));
    }

}
