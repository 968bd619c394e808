/*
 * Common contract of the contact pickers: fill with preselected numbers, read back the checked
 * ones, and set up avatars and theming.
 */
package com.zenmevia.android.sms.view;

import com.zenmevia.android.sms.activity.ContactListActivity;
import com.zenmevia.android.sms.theme.Themeable;

import java.util.ArrayList;

public interface ContactListView extends Themeable
{
    void setAvatarHandler(ContactListActivity.AvatarHandler avatarHandler);
    void populate(final ArrayList<String> checkedNumbers);
    ArrayList<String> getCheckedNumbers();
    
    void setAvatarsEnabled(boolean avatarsEnabled);    
}
