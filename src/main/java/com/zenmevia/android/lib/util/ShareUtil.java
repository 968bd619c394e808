/*
 * Shows a dialog of the apps that accept a plain-text ACTION_SEND and, on a tap, sends the chosen
 * app a share text and subject picked by what kind of app it is. A package name is matched against
 * string-array resources to get an AppType, which then selects the text resource and, for e-mail
 * only, a subject. The list the dialog shows and the list the tap handler reads are the same
 * object, sorted in place by the adapter. A static helper reuses the same type lookup, plus a
 * market-link query, to build a short feedback list.
 */
package com.zenmevia.android.lib.util;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.i18n.I18n;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ShareUtil {

    /**
     * Source of the package manager and resources and used to start the share activity; every
     * instance method depends on it.
     */
    private Context context = null;
    
    public ShareUtil(Context context) {
        this.context = context;
    }
    
    /**
     * Same as showChooser(listener) with no dismiss listener attached.
     */
    public void showChooser() {
        showChooser(null);
    }
    
    public void showChooser(final DialogInterface.OnDismissListener listener) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        PackageManager pm = context.getPackageManager();

        // MATCH_DEFAULT_ONLY keeps only activities that accept the default category, the ones an
        // implicit start could reach; an empty result gives a dialog with a title and no rows.
        final List<ResolveInfo> infos = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        
        // The adapter sorts infos in place in its constructor, so the position the click handler
        // receives indexes the same sorted order the rows show.
        ApplicationsAdapter applicationsAdapter = new ApplicationsAdapter(context, infos);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.preference_inform_friends);
        builder.setAdapter(applicationsAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                ResolveInfo info = infos.get(item);
                String pack = info.activityInfo.packageName;
                String act = info.activityInfo.name;
                AppType type = getType(pack);
                // Naming the component sends the text straight to the picked activity, so no
                // second system chooser appears.
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(pack, act));
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // For example a package listed in share_twitter_packages gets share_text_twitter,
                // while an unmatched package gets share_text_other.
                intent.putExtra(Intent.EXTRA_TEXT, I18n.getString(context, getTextResourceIdFor(type)));
                intent.putExtra(Intent.EXTRA_SUBJECT, getSubject(type));
                context.startActivity(intent);
                // cancel also dismisses the dialog, so a listener attached below still runs after
                // a pick.
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

        // Attached only when non-null; the no-argument overload passes null and so leaves no
        // listener.
        if(listener != null) alert.setOnDismissListener(listener);
        
    }
    
    /**
     * Checks the arrays in a fixed order (twitter, sms, facebook, note, email) and stops at the
     * first hit, so a package listed in two arrays gets the earlier type; no hit leaves other.
     */
    private AppType getType(String packageName) {
        AppType ret = AppType.other;
        String[] pkgs = context.getResources().getStringArray(R.array.share_twitter_packages);
        if(contains(pkgs, packageName)) {
            ret = AppType.twitter;
        } else {
            pkgs = context.getResources().getStringArray(R.array.share_sms_packages);
            if(contains(pkgs, packageName)) {
                ret = AppType.sms;
            } else {
                pkgs = context.getResources().getStringArray(R.array.share_facebook_packages);
                if(contains(pkgs, packageName)) {
                    ret = AppType.facebook;
                } else {
                    pkgs = context.getResources().getStringArray(R.array.share_note_packages);
                    if(contains(pkgs, packageName)) {
                        ret = AppType.note;
                    } else {
                        pkgs = context.getResources().getStringArray(R.array.share_email_packages);
                        if(contains(pkgs, packageName)) {
                            ret = AppType.email;
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Linear scan with TextUtils.equals, which also treats two nulls as equal; a null array yields
     * false.
     */
    private boolean contains(String[] pkgs, String packageName) {
        if(pkgs != null) {
            for(String pkg : pkgs) {
                if(TextUtils.equals(pkg, packageName)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * playstore and other both fall through to share_text_other.
     */
    private int getTextResourceIdFor(AppType type) {
        int ret = R.string.share_text_other;
        switch(type) {
        case twitter:
            ret = R.string.share_text_twitter;
            break;
        case sms:
            ret = R.string.share_text_sms;
            break;
        case facebook:
            ret = R.string.share_text_facebook;
            break;
        case note:
            ret = R.string.share_text_note;
            break;
        case email:
            ret = R.string.share_text_email;
            break;
        default:                
        }
        return ret;
    }
    
    /**
     * Only email gets a subject, read from share_text_email_subject; every other type yields an
     * empty string, not null.
     */
    private String getSubject(AppType type) {
        String ret = "";
        switch(type) {        
        case email:
            ret = context.getString(R.string.share_text_email_subject);
            break;
        default:                
        }
        return ret;
    }
    
    /**
     * playstore is never produced by getType; only sortFeedbackBox assigns it, from a market-link
     * match.
     */
    public enum AppType {
        twitter, sms, facebook, note, email, other, playstore
    }

    /**
     * An entry of the feedback box: an app to send to or open (info), or, with no info, a web
     * share that brings its own icon.
     */
    public static class ResolveInfoItem {

        private ResolveInfo info;
        /**
         * Non-null only when info is null, in the items sortFeedbackBox builds.
         */
        private Drawable icon;
        private String text;
        private AppType type;

        public ResolveInfoItem(ResolveInfo info, Drawable icon, String text, AppType type) {
            this.info = info;
            this.icon = icon;
            this.text = text;
            this.type = type;
        }

        public ResolveInfo getInfo() {
            return info;
        }

        public Drawable getIcon() {
            return icon;
        }

        public String getText() {
            return text;
        }

        public AppType getType() {
            return type;
        }
    }

    /**
     * Makes the feedback box from the resolved apps: Google Play (the app that opens a market
     * link), Facebook and Twitter (their app, else their web share) and e-mail, in this order;
     * other apps are left out.
     */
    public static List<ResolveInfoItem> sortFeedbackBox(Context context, List<ResolveInfo> infos, PackageManager pm) {
        // A throwaway instance gives this static method access to the private getType and its
        // resource lookups.
        ShareUtil shareUtil = new ShareUtil(context);
        // A market link for this app's own package; the activities that resolve it count as Play.
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        List<ResolveInfo> markets = pm.queryIntentActivities(marketIntent, PackageManager.MATCH_DEFAULT_ONLY);

        // Slots 0 to 3 hold Play, Facebook, Twitter and e-mail; each keeps the first info, in
        // input order, that maps to it.
        ResolveInfo[] found = new ResolveInfo[4];
        for (ResolveInfo info : infos) {
            AppType type = shareUtil.getType(info.activityInfo.packageName);
            // Matching on both package and activity name overrides the type from getType, so an
            // activity that also opens the market link lands in slot 0 rather than, say, the
            // facebook slot.
            for (ResolveInfo market : markets) {
                if (market.activityInfo.packageName.equals(info.activityInfo.packageName) && market.activityInfo.name.equals(info.activityInfo.name)) {
                    type = AppType.playstore;
                }
            }
            // Types outside the four slots, such as sms, note and other, give -1 and are dropped.
            int index = type == AppType.playstore ? 0 : type == AppType.facebook ? 1 : type == AppType.twitter ? 2 : type == AppType.email ? 3 : -1;
            if (index >= 0 && found[index] == null) {
                found[index] = info;
            }
        }

        List<ResolveInfoItem> items = new ArrayList<ResolveInfoItem>();
        if (found[0] != null) {
            items.add(new ResolveInfoItem(found[0], null, context.getString(R.string.feedback_share_dialog_item_google_play), AppType.playstore));
        }
        // Facebook and Twitter are always added: with an app found the item carries its info and
        // no icon, with none it carries null info and the bundled icon. Play and e-mail appear
        // only when found, so the list holds two to four items; e.g. only a Twitter app found
        // gives [Facebook web share, Twitter app].
        items.add(new ResolveInfoItem(found[1], found[1] == null ? context.getResources().getDrawable(R.drawable.facebook_icon) : null,
                context.getString(R.string.feedback_share_dialog_item_facebook), AppType.facebook));
        items.add(new ResolveInfoItem(found[2], found[2] == null ? context.getResources().getDrawable(R.drawable.twitter_icon) : null,
                context.getString(R.string.feedback_share_dialog_item_twitter), AppType.twitter));
        if (found[3] != null) {
            items.add(new ResolveInfoItem(found[3], null, context.getString(R.string.feedback_share_dialog_item_email), AppType.email));
        }
        return items;
    }

    /**
     * An inner (non-static) class, so its comparator can call the enclosing instance's getType.
     */
    class ApplicationsAdapter extends BaseAdapter {

        private List<ResolveInfo> infos = null;
        private Context context = null;
        private PackageManager pm = null;
        
        public ApplicationsAdapter(Context context, List<ResolveInfo> infos) {
            this.context = context;
            this.infos = infos;
            this.pm = context.getPackageManager();

            // sort
            Collections.sort(infos, new Comparator<ResolveInfo>() {
                // Each key is the type key, an underscore, a package rank and the lower-cased
                // label, compared as plain strings; e.g. a facebook-type app from an unlisted
                // package labelled "Facebook" gets "a_z_facebook" and sorts before every
                // twitter-type app ("b_..."); within one type the package rank decides, then the
                // label.
                public int compare(ResolveInfo info1, ResolveInfo info2) {
                    int ret = 0;
                    // A null entry or a null label compares as equal to the other side.
                    if (info1 != null && info2 != null) {
                        CharSequence label1 = info1.loadLabel(pm);
                        CharSequence label2 = info2.loadLabel(pm);
                        if (label1 != null && label2 != null) {
                            String pack1 = info1.activityInfo.packageName;
                            String pack2 = info2.activityInfo.packageName;
                            ret = getCompareLabel(pack1, label1).compareTo(getCompareLabel(pack2, label2));
                        } else {
                            ret = 0;
                        }
                    }
                    return ret;
                }

                // facebook a, twitter b, email c, sms d; note, playstore and other share z and so
                // come after them.
                private String getSortKey(AppType type) {
                    String ret = "z";
                    switch(type) {
                        case twitter:
                            ret = "b";
                            break;
                        case sms:
                            ret = "d";
                            break;
                        case facebook:
                            ret = "a";
                            break;
                        case email:
                            ret = "c";
                            break;
                        default:
                    }
                    return ret;
                }

                private String getCompareLabel(String packageName, CharSequence label) {
                    // Lower-cased so letter case does not change the order.
                    String ret = label.toString().toLowerCase();

                    // The package of the library's App class ranks first with a_, the two literal
                    // packages follow with b_ and c_, every other package gets z_.
                    if(App.class.getPackage().getName().equals(packageName)) {
                        // mysms
                        ret = "a_" + ret;
                    } else if ("at.sms.android.apps.sms".equals(packageName)) {
                        ret = "b_" + ret;
                    } else if ("com.android.mms".equals(packageName)) {
                        // default sms
                        ret = "c_" + ret;
                    } else {
                        ret = "z_" + ret;
                    }
                    return getSortKey(getType(packageName)) + "_" + ret;
                }
            });
        }

        public int getCount() {
            return infos.size();
        }

        public Object getItem(int position) {
            return infos.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row only when no recycled view is given; attachToRoot is false because
            // the list view adds the row itself.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.chooser_list_item_view, parent, false);
            }
            ResolveInfo info = infos.get(position);
            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            // Icon and label are loaded from the package manager on each bind, not cached.
            icon.setImageDrawable(info.loadIcon(pm));
            TextView label = (TextView) convertView.findViewById(R.id.name);
            label.setText(info.loadLabel(pm));
            return convertView;
        }
    }

}
