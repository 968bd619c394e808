package com.zenmevia.android.lib.activity;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.contact.Contact;
import com.zenmevia.android.lib.view.ContactListItemView;

/**
 * Holds the avatar loader the contact list views take; no screen starts from here.
 */
public class ContactListActivity {

    /**
     * Loads contact avatars on the looper it is given, so the blocking load stays off the UI
     * thread, and has the row show the avatar through the UI handler.
     */
    public static class AvatarHandler extends Handler {

        private static class Data {
            private ContactListItemView view;
            private Contact contact;
        }

        private Handler handler;

        public AvatarHandler(Handler handler, Looper looper) {
            super(looper);

            this.handler = handler;
        }

        @Override
        public void handleMessage(Message msg) {
            final Data data = (Data) msg.obj;

            App.getContactManager().loadAvatar(data.contact, null);

            handler.post(new Runnable() {
                public void run() {
                    // The row may show another contact by now; it shows its own contact's
                    // avatar.
                    data.view.updateAvatar();
                }
            });
        }

        public void loadAvatar(ContactListItemView view, Contact contact) {
            Data data = new Data();
            data.view = view;
            data.contact = contact;

            sendMessage(obtainMessage(0, data));
        }
    }
}
