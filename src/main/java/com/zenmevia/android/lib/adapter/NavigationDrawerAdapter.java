/*
 * Builds the ordered list of drawer rows from the premium state, whether subscriptions are offered
 * and the messaging flag, draws each row with a tinted icon, and turns a click back into an
 * action. buildItems runs in the constructor and again on every notifyDataSetChanged, so the rows
 * always follow the current DrawerData. Each row is keyed by the same R.string id that
 * handleItemClick compares against. A new row needs its id both in buildItems and in the click
 * chain, or it shows but does nothing.
 */
package com.zenmevia.android.lib.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.AccountActivity;
import com.zenmevia.android.lib.activity.SubscriptionActivity;
import com.zenmevia.android.lib.activity.registration.ActivationActivity;
import com.zenmevia.android.lib.dialog.ShareDialog;
import com.zenmevia.android.lib.util.SubscriptionUtil;
import com.zenmevia.android.lib.util.SupportUtil;
import com.zenmevia.android.theme.activity.DrawerData;
import com.zenmevia.android.theme.adapter.BaseNavigationDrawerAdapter;
import com.zenmevia.android.theme.util.ThemeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the navigation drawer. Each row's identifier is the string id of its text; the
 * settings rows open PreferencesActivity with the preferences XML of their section as
 * preferences_type.
 */
public class NavigationDrawerAdapter extends BaseNavigationDrawerAdapter
{
    /**
     * Read on every rebuild, so a change of premium state shows after notifyDataSetChanged.
     */
    private final DrawerData drawerData;
    private final boolean showMessagingItems;
    /**
     * The rows in display order; only buildItems writes it, and getCount and getItem read it by
     * position.
     */
    private final List<Item> items = new ArrayList<Item>();

    /**
     * With showMessagingItems false the send/receive and notification settings are left out, as
     * on the screens shown while the app is not the default SMS app.
     */
    public NavigationDrawerAdapter(Activity activity, DrawerData drawerData, boolean showMessagingItems)
    {
        super(activity);
        this.drawerData = drawerData;
        this.showMessagingItems = showMessagingItems;
        // Must come after both fields are set, because buildItems reads drawerData and
        // showMessagingItems.
        buildItems();
    }

    private void addItem(int textId, int drawableId)
    {
        // The drawable and text are resolved once here, so a row keeps them until the next
        // rebuild; textId doubles as the row's identifier.
        items.add(new Item(textId, getContext().getResources().getDrawable(drawableId), getContext().getString(textId)));
    }

    private void buildItems()
    {
        // Without the clear, each rebuild would append a second copy of every row.
        items.clear();
        addItem(R.string.navigation_drawer_item_account, R.drawable.drawer_account);
        // Premium users and builds without subscriptions get no upsell row.
        if (!drawerData.isPremiumUser() && SubscriptionUtil.getInstance().isSubscriptionEnabled())
        {
            addItem(R.string.navigation_drawer_item_go_premium, R.drawable.drawer_premium);
        }
        if (showMessagingItems)
        {
            addItem(R.string.navigation_drawer_item_send_receive, R.drawable.drawer_send);
            addItem(R.string.navigation_drawer_item_notifications, R.drawable.drawer_notification);
        }
        // These rows are always present, so the list has 7 rows at least (a premium user with
        // messaging off) and 10 at most (upsell and both messaging rows).
        addItem(R.string.navigation_drawer_item_cloud_synchronization, R.drawable.drawer_cloud);
        addItem(R.string.navigation_drawer_item_appearance, R.drawable.drawer_appearance);
        addItem(R.string.navigation_drawer_item_invite_friends, R.drawable.drawer_invite);
        addItem(R.string.navigation_drawer_item_feedback, R.drawable.drawer_feedback);
        addItem(R.string.navigation_drawer_item_translate, R.drawable.drawer_translate);
        addItem(R.string.navigation_drawer_item_about, R.drawable.drawer_mysms);
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        // The position must be below getCount; there is no range check here.
        return items.get(position);
    }

    @Override
    public View getView(Item item, View convertView, ViewGroup parent)
    {
        // A recycled view is reused and only a missing one is inflated; text, colour and icon are
        // set again below every time, so a reused row never keeps another row's content.
        if (convertView == null)
        {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.drawer_listitem, parent, false);
        }

        TextView title = (TextView) convertView.findViewById(R.id.itemTitle);
        title.setText(item.getText());
        title.setTextColor(getContext().getResources().getColor(R.color.primary_text_color));

        ImageView image = (ImageView) convertView.findViewById(R.id.itemImage);
        // The icon is tinted to the same primary text colour as the title.
        image.setImageDrawable(ThemeUtil.getTintDrawable(getContext(), item.getDrawable(), R.color.primary_text_color, true));

        return convertView;
    }

    /**
     * Rebuilds the rows first, since the premium state may have changed.
     */
    @Override
    public void notifyDataSetChanged()
    {
        // The rows are rebuilt before super is told, so the list view already sees the new count
        // and order when it redraws.
        buildItems();
        super.notifyDataSetChanged();
    }

    /**
     * Opens what the row with the given identifier stands for.
     */
    public void handleItemClick(Activity activity, int id)
    {
        // An id that matches no branch does nothing.
        if (id == R.string.navigation_drawer_item_account)
        {
            // Without an account the user is led to the activation instead.
            if (App.getApiAuthHandler().hasCredentials())
            {
                activity.startActivity(new Intent(activity, AccountActivity.class));
            }
            else
            {
                activity.startActivity(new Intent(activity, ActivationActivity.class));
            }
        }
        else if (id == R.string.navigation_drawer_item_go_premium)
        {
            activity.startActivity(new Intent(activity, SubscriptionActivity.class));
        }
        else if (id == R.string.navigation_drawer_item_send_receive)
        {
            activity.startActivity(App.getIntentPreferences(activity, R.xml.preferences_send_receive));
        }
        else if (id == R.string.navigation_drawer_item_notifications)
        {
            activity.startActivity(App.getIntentPreferences(activity, R.xml.preferences_notifications));
        }
        else if (id == R.string.navigation_drawer_item_cloud_synchronization)
        {
            activity.startActivity(App.getIntentPreferences(activity, R.xml.preferences_cloud_synchronization));
        }
        else if (id == R.string.navigation_drawer_item_appearance)
        {
            activity.startActivity(App.getIntentPreferences(activity, R.xml.preferences_appearance));
        }
        else if (id == R.string.navigation_drawer_item_invite_friends)
        {
            new ShareDialog(activity).showDialog();
        }
        else if (id == R.string.navigation_drawer_item_feedback)
        {
            SupportUtil.contactSupport(activity);
        }
        else if (id == R.string.navigation_drawer_item_translate)
        {
            // The page address comes from a string resource and is opened in the browser.
            SupportUtil.openBrowser(activity, activity.getString(R.string.translate_info_url));
        }
        else if (id == R.string.navigation_drawer_item_about)
        {
            activity.startActivity(App.getIntentPreferences(activity, R.xml.preferences_about));
        }
    }
}
