/*
 * Builds and shows a chooser for sharing or rating the app. showDialog collects activities that
 * match a text/plain intent and appends the first activity that handles the app's store-listing
 * URI. ShareUtil.sortFeedbackBox then turns them into sorted ResolveInfoItem rows for
 * FeedbackAdapter. The click listener launches what the picked row stands for: the store listing,
 * a web share page for rows without a ResolveInfo, or an explicit ACTION_SEND to the chosen
 * activity with type-specific text. The alert field links the listener to the dialog it must
 * dismiss.
 */
package com.zenmevia.android.lib.dialog;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.util.AlertUtil;
import com.zenmevia.android.lib.util.ShareUtil;
import com.zenmevia.android.lib.util.ShareUtil.AppType;
import com.zenmevia.android.lib.util.ShareUtil.ResolveInfoItem;

import java.util.List;

public class ShareDialog {
    
    private Context context;
    /**
     * Set only when showDialog calls builder.show(); the click listener reads it afterwards to
     * dismiss the list.
     */
    private AlertDialog alert;
    
    public ShareDialog(Context context) {
        this.context = context;
    }
    
    public void showDialog() {
        PackageManager pm = context.getPackageManager();
        
        Intent intentSend = new Intent();
        intentSend.setType("text/plain");
        
        Intent intentView = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + context.getPackageName()));
        
        // MATCH_DEFAULT_ONLY keeps to activities that accept the default category, which
        // startActivity needs for implicit intents.
        List<ResolveInfo> listSend = pm.queryIntentActivities(intentSend, PackageManager.MATCH_DEFAULT_ONLY);
        List<ResolveInfo> listView = pm.queryIntentActivities(intentView, PackageManager.MATCH_DEFAULT_ONLY);
        
        // Only the first store handler found is added to the share candidates, even when several
        // activities can open the listing.
        if (listView != null && listView.size() > 0) {
            listSend.add(listView.get(0));
        }
        
        // Final so the anonymous listener can map the clicked position back to the same adapter's
        // item.
        final FeedbackAdapter adapter = new FeedbackAdapter(context, listSend);
       
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ResolveInfoItem info = (ResolveInfoItem) adapter.getItem(which);

                // Store rows reopen the listing by market URI and fall back to the web store page
                // when no app handles that scheme.
                if (info.getType() == AppType.playstore) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
                        context.startActivity(intent);
                    } catch(ActivityNotFoundException e) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
                        context.startActivity(browserIntent);
                    }
                } else if (info.getInfo() == null) {
                    switch (info.getType()) {
                    case facebook:
                        {
                            Uri.Builder builder = Uri.parse("https://www.facebook.com/sharer/sharer.php").buildUpon();
                            // appendQueryParameter encodes the link text, so characters such as &
                            // or spaces in the string resource stay inside the u parameter.
                            builder.appendQueryParameter("u", context.getString(R.string.feedback_share_dialog_item_facebook_link));
                            
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(builder.build());
                            context.startActivity(intent);
                        }
                        break;
                    case twitter:
                        {
                            Uri.Builder builder = Uri.parse("https://twitter.com/intent/tweet").buildUpon();
                            builder.appendQueryParameter("text", context.getString(R.string.feedback_share_dialog_item_twitter_text));
                            
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(builder.build());
                            context.startActivity(intent);
                        }
                    }
                } else {
                    // Targeting the exact package and class the user picked avoids a second system
                    // chooser.
                    String pkgName = info.getInfo().activityInfo.packageName;
                    String clsName = info.getInfo().activityInfo.name;
                    
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName(pkgName, clsName));
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    
                    // Email gets both body and subject, facebook and twitter only a body; any
                    // other type is sent with no extras.
                    switch (info.getType()) {
                    case email:
                        {
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, context.getString(R.string.feedback_share_dialog_item_email_text));
                            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getString(R.string.feedback_share_dialog_item_email_subject));
                        }
                        break;
                    case facebook:
                        {
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, context.getString(R.string.share_text_facebook));
                        }
                        break;
                    case twitter:
                        {
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, context.getString(R.string.feedback_share_dialog_item_twitter_text));
                        }
                    }
                    
                    context.startActivity(intent);
                }
                
                // Reached after each branch that returns normally, including the no-op one, so
                // picking a row closes the list.
                alert.dismiss();
            }
        };
        
        AlertDialog.Builder builder = AlertUtil.createThemedDialog(
                context,
                context.getString(R.string.feedback_share_dialog_title),
                adapter,
                clickListener);
        
        alert = builder.show();
    }
    
    /**
     * Adapts the sorted ResolveInfoItem list to rows of icon and name; positions double as item
     * ids.
     */
    private class FeedbackAdapter extends BaseAdapter {
        
        private Context context = null;
        private PackageManager pm = null;
        private List<ResolveInfoItem> infos = null;
        
        public FeedbackAdapter(Context context, List<ResolveInfo> infos) {
            this.pm = context.getPackageManager();
            this.context = context;
            this.infos = ShareUtil.sortFeedbackBox(context, infos, pm);
        }
        
        @Override
        public int getCount() {
            return infos.size();
        }
        
        @Override
        public Object getItem(int position) {
            return infos.get(position);
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            
            // Recycled row views are reused, so only a null convertView costs an inflate.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.chooser_list_item_view, parent, false);
            }
            
            ResolveInfoItem info = infos.get(position);
            
            ImageView iconView = (ImageView)view.findViewById(R.id.icon);
            TextView titleView =(TextView)view.findViewById(R.id.name);
            
            // Rows without a ResolveInfo carry their own icon; rows from the package manager load
            // it from the ResolveInfo.
            if (info.getInfo() == null) {
                iconView.setImageDrawable(info.getIcon());
            } else {
                iconView.setImageDrawable(info.getInfo().loadIcon(pm));
            }
            
            titleView.setText(info.getText());
            
            return view;
        }
    }
}
