/*
 * Fills the navigation drawer's header with the signed-in account's details and sends drawer
 * actions to other screens. When the drawer list is first set up, updateDrawerData writes premium
 * state, name, number and avatar into the shared DrawerData. The adapter is then created and kept,
 * and a periodic Google account fetch is registered that re-runs updateDrawerData with redraw on.
 * Item clicks are handed to the kept adapter, so onInitDrawerListView must have run before any
 * click arrives.
 */
package com.zenmevia.android.lib.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.android.lib.activity.registration.ActivationActivity;
import com.zenmevia.android.lib.adapter.NavigationDrawerAdapter;
import com.zenmevia.android.lib.contact.Contact;
import com.zenmevia.android.lib.util.GoogleAccountImageHelper;
import com.zenmevia.android.lib.util.GooglePeriodicAccountDataFetcher;
import com.zenmevia.android.lib.util.SubscriptionUtil;
import com.zenmevia.android.theme.activity.DrawerData;
import com.zenmevia.android.theme.activity.ThemedDrawerActivity;
import com.zenmevia.android.theme.adapter.BaseNavigationDrawerAdapter;
import com.zenmevia.android.theme.util.RoundedAvatarDrawable;
import com.zenmevia.android.theme.util.ThemeUtil;

import org.apache.log4j.Logger;

public abstract class AbstractThemedDrawerActivity extends ThemedDrawerActivity
{
    private static Logger logger = Logger.getLogger(AbstractThemedDrawerActivity.class);

    private NavigationDrawerAdapter drawerAdapter;

    /**
     * CLEAR_TOP with SINGLE_TOP brings back a friends list that is already on the back stack and
     * drops the screens above it, instead of stacking a second copy.
     */
    private void showFriendsList()
    {
        Intent intent = new Intent(this, FriendsListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * The verified number is preferred, with the Google account name as fallback. When a real name
     * is stored it becomes the username and that value goes in the phone line; otherwise that
     * value is the username itself.
     */
    private void updateDrawerData(final DrawerData drawerData, final boolean redraw)
    {
        drawerData.setPremiumUser(SubscriptionUtil.getInstance().isSubscriptionActive());

        final AccountPreferences accountPreferences = App.getAccountPreferences();
        String msisdn = accountPreferences.getMsisdn();
        if (msisdn == null)
        {
            msisdn = accountPreferences.getGoogleAccountName();
        }
        String username = accountPreferences.getGoogleAccountPersonRealname();
        if (username != null && username.length() != 0)
        {
            drawerData.setUsername(username);
            drawerData.setPhoneNumber(msisdn);
        }
        else
        {
            drawerData.setUsername(msisdn);
        }
        String imageUrl = accountPreferences.getGoogleAccountImageUrl();
        if (imageUrl != null)
        {
            // The image arrives through a callback, and the redraw argument is not consulted on
            // this path. The drawer is redrawn whenever the image is delivered outside the lazy
            // loader.
            GoogleAccountImageHelper.getGoogleAccountImage(this, imageUrl, false, (bitmap, inLazyLoader) ->
            {
                Bitmap roundBitmap = ThemeUtil.createRoundBitmap(bitmap);
                // If rounding returns null, the avatar keeps whatever it had before and nothing is
                // redrawn.
                if (roundBitmap != null)
                {
                    // The rounded image is also handed to Contact, so it reaches more than the
                    // drawer.
                    Contact.setAccountImage(roundBitmap);

                    final BitmapDrawable drawable = new BitmapDrawable(roundBitmap);

                    drawerData.setAvatar(drawable);

                    if (!inLazyLoader)
                    {
                        // redraw drawer
                        redrawDrawer(drawerData);
                    }
                }
            });
        }
        else
        {
            drawerData.setAvatar(new RoundedAvatarDrawable(getResources().getDrawable(R.drawable.google_plus_default_avatar)));

            // The first call, from onInitDrawerListView, passes false because the list is built
            // right after it. The periodic refresh passes true so the new data is shown.
            if (redraw)
            {
                // redraw drawer
                redrawDrawer(drawerData);
            }
        }
    }

    protected NavigationDrawerAdapter createDrawerAdapter(DrawerData drawerData)
    {
        return new NavigationDrawerAdapter(this, drawerData, true);
    }

    @Override
    public void onEditAccountInformation()
    {
        closeDrawer();

        // Users with stored API credentials get the account settings screen; everyone else goes to
        // activation.
        if (App.getApiAuthHandler().hasCredentials())
        {
            startActivity(new Intent(this, AccountActivity.class));
        }
        else
        {
            startActivity(new Intent(this, ActivationActivity.class));
        }
    }

    @Override
    protected void onInitDrawerListView(int drawerTag, final DrawerData drawerData, ListAdapter adapter)
    {
        updateDrawerData(drawerData, false);

        // The adapter passed in is replaced by our own and also kept in drawerAdapter, because
        // onItemClick hands clicks to it.
        super.onInitDrawerListView(drawerTag, drawerData, drawerAdapter = createDrawerAdapter(drawerData));

        // update Google account data periodically
        GooglePeriodicAccountDataFetcher.fetchDataIfNecessary(this, () ->
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("onPeriodicGoogleDataRefresh");
            }

            updateDrawerData(drawerData, true);
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long itemId)
    {
        final BaseNavigationDrawerAdapter.Item menuItem = (BaseNavigationDrawerAdapter.Item) parent.getItemAtPosition(position);
        // A position with no item is ignored and leaves the drawer open.
        if (menuItem == null)
        {
            return;
        }

        closeDrawer();

        drawerAdapter.handleItemClick(this, menuItem.getIdentifier());
    }

    @Override
    public void onShowFriendsList()
    {
        closeDrawer();
        showFriendsList();
    }
}
