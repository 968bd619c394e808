package com.zenmevia.android.sms.util;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.i18n.I18n;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Builds a chooser of apps that accept plain-text ACTION_SEND and sends each a share text picked
 * by the app's kind.
 */
public class ShareUtil {

    private Context context = null;
    
    public ShareUtil(Context context) {
        this.context = context;
    }
    
    public void showChooser() {
        showChooser(null);
    }
    
    /**
     * The listener is set only after show(), so it is left unset when null and the dialog keeps
     * its default dismiss behaviour.
     */
    public void showChooser(final DialogInterface.OnDismissListener listener) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        PackageManager pm = context.getPackageManager();

        // Only activities that handle the default category are listed; an empty result gives an
        // empty dialog.
        final List<ResolveInfo> infos = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        
        // The adapter sorts this same list in place, so the click index below lines up with what
        // is shown.
        ApplicationsAdapter applicationsAdapter = new ApplicationsAdapter(context, infos);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.preference_inform_friends);
        builder.setAdapter(applicationsAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // item is a position in the sorted infos list shared with the adapter.
                ResolveInfo info = infos.get(item);
                String pack = info.activityInfo.packageName;
                String act = info.activityInfo.name;
                AppType type = getType(pack);
                Intent intent = new Intent();
                // An explicit component sends the share straight to the chosen activity and skips
                // the system chooser.
                intent.setComponent(new ComponentName(pack, act));
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, I18n.getString(context, getTextResourceIdFor(type)));
                // Non-email targets get an empty subject string, not a missing extra.
                intent.putExtra(Intent.EXTRA_SUBJECT, getSubject(type));
                context.startActivity(intent);
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

        if(listener != null) alert.setOnDismissListener(listener);
        
    }
    
    /**
     * Checks the package arrays in a fixed order: twitter, sms, facebook, note, email. A package
     * listed in two arrays gets the first match; anything unlisted is other.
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
     * A null array counts as no match. TextUtils.equals also treats two nulls as equal.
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
     * note has its own text here, but the sort key below puts it with other under "z".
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
     * Only email gets a subject; every other type gets "".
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
    
    private enum AppType {
        twitter, sms, facebook, note, email, other
    }

    /**
     * Lists the resolved share targets with icon and label. The constructor sorts the caller's
     * list in place.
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
                // If either entry or label is null the pair is treated as equal.
                public int compare(ResolveInfo info1, ResolveInfo info2) {
                    int ret = 0;
                    if (info1 != null && info2 != null) {
                        CharSequence label1 = info1.loadLabel(pm);
                        CharSequence label2 = info2.loadLabel(pm);
                        if (label1 != null && label2 != null) {
                            String pack1 = info1.activityInfo.packageName;
                            String pack2 = info2.activityInfo.packageName;
                            // The compare key is type key, then package rank, then lowercased
                            // label. For example facebook gives "a_z_<label>" and an unlisted app
                            // gives "z_z_<label>".
                            ret = getCompareLabel(pack1, label1).compareTo(getCompareLabel(pack2, label2));
                        } else {
                            ret = 0;
                        }
                    }
                    return ret;
                }

                // Sets the group order: facebook a, twitter b, email c, sms d, and everything
                // else, note included, z.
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
                    String ret = label.toString().toLowerCase();

                    // Inside a type group, this app comes first, then the listed SMS packages,
                    // then the rest by label.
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

        /**
         * Reuses convertView when given one; icon and label are loaded from the PackageManager on
         * every bind.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.chooser_list_item_view, parent, false);
            }
            ResolveInfo info = infos.get(position);
            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            icon.setImageDrawable(info.loadIcon(pm));
            TextView label = (TextView) convertView.findViewById(R.id.name);
            label.setText(info.loadLabel(pm));
            return convertView;
        }
    }

}
