/*
 * Opens a mail chooser addressed either to the support address or to a mailto link found in a
 * TextView, pre-filled with a subject and a diagnostic body. The public sendMail takes the support
 * address from resources. parseMailLink swaps each mailto URLSpan for a MailSpan, whose click
 * calls the private sendMail with that link's address. Both paths build the body through
 * getMailText, which reads account preferences, build constants and the telephony and connectivity
 * services.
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
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.account.AccountPreferences;

public class MailUtil {

    public static void sendMail(Context context) {
        sendMail(context, context.getString(R.string.support_email_address));
    }

    private static void sendMail(Context context, String address) {
        // ACTION_VIEW on a mailto URI lets mail apps handle the intent, and wrapping it in
        // createChooser shows a picker titled from resources rather than silently using a default
        // app.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("mailto:" + address));
        intent.putExtra(Intent.EXTRA_SUBJECT,
                context.getString(R.string.support_email_subject));
        intent.putExtra(Intent.EXTRA_TEXT, getMailText(context));
        context.startActivity(Intent.createChooser(intent,
                context.getString(R.string.preference_mailto_developer_title)));
    }

    /**
     * Builds the mail body with account, app, device and network details.
     */
    private static String getMailText(Context context) {
        AccountPreferences prefs = App.getAccountPreferences();
        
        // The body is built line by line with "\n": optional MSISDN, app name and version, Android
        // release, model with build id, network operator, then the active network type.
        String text = "";
        
        if (prefs.getMsisdn() != null) {
            text += prefs.getMsisdn() + "\n";
        }
        text += context.getString(R.string.application_name) + " " + App.getVersionName();

        String versionRelease = Build.VERSION.RELEASE;
        // An empty release string is reported as "1.0".
        if (versionRelease.length() == 0) {
            versionRelease = "1.0";
        }
        text += "\nAndroid " + versionRelease;

        String model = Build.MODEL;
        String id = Build.ID;

        // The build id appears only together with a non-empty model: model M and id X give "M
        // (Build X)". An empty model drops both.
        if (model.length() > 0) {
            text += "\n" + model;
            if (id.length() > 0) {
                text += " (Build " + id + ")";
            }
        }

        // System services come from the application context, while strings come from the passed
        // context.
        TelephonyManager telephoneManager = (TelephonyManager) App.getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);

        ConnectivityManager connectivityManager = (ConnectivityManager) App.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        text += "\n" + telephoneManager.getNetworkOperatorName();

        // This is null when no network is active, and the body then ends after the operator name
        // line.
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();

        if (info != null) {
            String typeName = info.getTypeName();
            String subType = info.getSubtypeName();
            if (typeName != null && typeName.length() > 0) {
                text += "\n" + typeName;
                // The subtype is added only for mobile connections, giving for example
                // "MOBILE/LTE". Other types show the type name alone.
                if ((info.getType() == ConnectivityManager.TYPE_MOBILE) && subType != null
                        && subType.length() > 0) {
                    text += "/" + subType;
                }
            }
        }
        return text;
    }

    /**
     * Parse email address links in a TextView
     * @param view
     */
    public static void parseMailLink(Context context, TextView view) {
        // Only text already stored as Spannable is changed. A null view or plain text is left as
        // it is.
        if (view != null) {
            CharSequence cs = view.getText();
            if (cs instanceof Spannable) {
                Spannable s = (Spannable) cs;
                URLSpan[] spans = s.getSpans(0, cs.length(), URLSpan.class);
                for (URLSpan span : spans) {
                    final int start = s.getSpanStart(span);
                    final int end = s.getSpanEnd(span);
                    String url = span.getURL();
                    if (url != null && url.startsWith("mailto:")) {
                        // Strips the scheme so MailSpan holds the bare address; sendMail adds
                        // "mailto:" again when building the URI.
                        url = url.substring("mailto:".length());
                        s.removeSpan(span);
                        // The new span covers exactly the range of the removed URLSpan, so the
                        // same visible text stays clickable.
                        s.setSpan(new MailSpan(context, url), start, end, 0);
                    }
                }
                // Setting the same text again makes the view pick up the replaced spans.
                view.setText(cs);
            }
        }
    }

    /**
     * A click target that keeps the context used to start the chooser and the address taken from
     * the link.
     */
    private static class MailSpan extends ClickableSpan {

        private Context context;
        private String address;

        public MailSpan(Context context, String address) {
            this.context = context;
            this.address = address;
        }

        @Override
        public void onClick(View widget) {
            MailUtil.sendMail(context, address);
        }
    }
}
