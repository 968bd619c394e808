/*
 * Contract for the contact list views: callers populate the list with numbers to preselect, read
 * back the checked numbers, and can be told the checked count.
 */
package com.zenmevia.android.lib.view;

import java.util.ArrayList;

public interface ContactListView {
    public ArrayList<String> getCheckedNumbers();
    public void populate(ArrayList<String> checkedNumbers);
    public void setAvatarsEnabled(boolean avatarsEnabled);
    public void setBlackList(boolean isBlackList);
    public void setContactsSelectedListener(ContactsSelectedListener listener);
    public void setMaxNumberRecipients(int count);
    public void updateContactsSelectedListener();

    public interface ContactsSelectedListener {
        /**
         * Receives the current number of checked entries after a change.
         */
        void onFriendsSelected(int checkedCount);
    }
}
