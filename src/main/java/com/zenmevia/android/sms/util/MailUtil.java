/*
 * Opens a mail chooser whose body is prefilled with account, app and device details, and turns
 * matching links in a TextView into clickable spans that open that chooser. parseMailLink attaches
 * MailSpan objects, and a click calls sendMail, which builds the body with getMailText from the
 * application's account preferences and from system services.
 */
package com.zenmevia.android.sms.util;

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

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.account.AccountPreferences;

public class MailUtil
{
    /**
     * Uses ACTION_VIEW with a mailto URI wrapped in a chooser, so the user picks the mail app each
     * time.
     */
    public static void sendMail(Context context, String mailTo)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("mailto:" + mailTo));
        intent.putExtra(Intent.EXTRA_TEXT, getMailText());
        context.startActivity(Intent.createChooser(intent,
                context.getString(R.string.preference_mailto_developer_title)));
    }

    /**
     * Builds newline-separated text: the MSISDN line if one is stored, the app name and version,
     * the Android release, model and build ID, the carrier name, and the active network type.
     */
    private static String getMailText()
    {
        AccountPreferences accountPreferences = App.getAccountPreferences();
        String msisdn = "";
        if(accountPreferences.getMsisdn() != null)
        {
            msisdn = accountPreferences.getMsisdn() + "\n";
        }
        String version = "mysms " + App.getVersionName();
        String android = "\nAndroid ";
        String androidVersion = Build.VERSION.RELEASE;
        // An empty release string is replaced with "1.0" so the Android line never ends bare.
        if(androidVersion.length() == 0)
        {
            androidVersion = "1.0";
        }
        String androidModel = Build.MODEL;
        String androidBuild = Build.ID;
        // The build ID is appended only together with a non-empty model. Example: model X and
        // build Y give the line "X (Build Y)".
        if(androidModel.length() > 0)
        {
            androidVersion += "\n" + androidModel;
            if(androidBuild.length() > 0)
            {
                androidVersion += " (Build " + androidBuild + ")";
            }
        }

        // get device information
        TelephonyManager tManager =
                (TelephonyManager)App.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        ConnectivityManager cManager =
                (ConnectivityManager)App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        String carrier = tManager.getNetworkOperatorName();

        StringBuilder network = new StringBuilder();

        network.append("\n").append(carrier);

        // Can be null when no network is active, in which case only the carrier line is written.
        NetworkInfo info = cManager.getActiveNetworkInfo();
        if(info != null)
        {
            String typeName = info.getTypeName();
            String subtypeName = info.getSubtypeName();
            if(typeName != null && typeName.length() > 0)
            {
                network.append("\n").append(typeName);
                // Subtype names are added only for mobile connections, giving a line such as
                // "MOBILE/LTE".
                if (info.getType() == ConnectivityManager.TYPE_MOBILE && subtypeName != null && subtypeName.length() > 0)
                    network.append("/").append(subtypeName);
            }
        }

        return msisdn + version + android + androidVersion + network;
    }

    /**
     * Does nothing unless the text is Spannable. Only URL spans whose covered text ends with the
     * fixed mail domain suffix are swapped, and the others are kept.
     */
    public static void parseMailLink(Context context, TextView mailToTextView)
    {
        CharSequence message = mailToTextView.getText();
        if(message instanceof Spannable)
        {
            Spannable spannable = (Spannable)message;
            URLSpan[] spans = spannable.getSpans(0, message.length(), URLSpan.class);
            for(URLSpan urlSpan : spans)
            {
                int linkStart = spannable.getSpanStart(urlSpan);
                int linkEnd = spannable.getSpanEnd(urlSpan);
                // Reads the visible text the span covers, not the span's URL, so the check and the
                // address both come from the displayed characters.
                String link = message.toString().substring(linkStart, linkEnd);
                if(link != null && link.endsWith("@mail.example"))
                {
                    // replace the link with a span that opens the mail chooser
                    spannable.removeSpan(urlSpan);
                    spannable.setSpan(new MailSpan(context, link), linkStart, linkEnd, 0);
                }
            }
            // Sets the modified text again so the view picks up the replaced spans.
            mailToTextView.setText(message);
        }
    }

    /**
     * Keeps the context from the parseMailLink call and the displayed address, and opens the mail
     * chooser for that address when the span is clicked.
     */
    private static class MailSpan extends ClickableSpan
    {
        private Context context;

        private String address;

        public MailSpan(Context context, String address)
        {
            this.context = context;
            this.address = address;
        }

        @Override
        public void onClick(View widget)
        {
            sendMail(context, address);
        }
    }
}
