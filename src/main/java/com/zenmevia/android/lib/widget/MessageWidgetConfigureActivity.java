/*
 * Lets the user configure one message widget: whether it shows one contact's messages or all of
 * them, and its theme. Settings live in a private SharedPreferences file named per widget id by
 * MessageWidgetPreferences, so this screen and the widget's readers share the same values. Tapping
 * the content preference loads contacts on a background thread, sorts them, and opens a themed
 * list dialog backed by ContactsAdapter, whose first row stands for all contacts. Pressing OK
 * broadcasts an update for this widget id within the app's package and returns RESULT_OK.
 */
package com.zenmevia.android.lib.widget;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.contact.Contact;
import com.zenmevia.android.lib.contact.ContactManager;
import com.zenmevia.android.lib.dialog.CrmMessageDialog;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.util.AlertUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MessageWidgetConfigureActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener, View.OnClickListener, Preference.OnPreferenceChangeListener
{
    /**
     * Stays INVALID_APPWIDGET_ID until onCreate reads the launch extra; every stored setting is
     * keyed by this value.
     */
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private Preference content = null;
    private ListPreference theme = null;
    private View ok = null;

    private void showContactChooser() {
        // Indeterminate and not cancelable, so the user waits until the background load posts back
        // and dismisses it.
        final ProgressDialog progressDialog = ProgressDialog.show(this, null, getString(R.string.progress_load_contacts), true, false);

        new Thread() {
            @Override
            public void run() {
                final List<Contact> contacts = App.getContactManager().getContactsWithPhone(false, true, true, null);
                // Sorts case-insensitively by name; contacts without a name sort after named
                // ones.
                Collections.sort(contacts, new Comparator<Contact>() {
                    @Override
                    public int compare(Contact lhs, Contact rhs) {
                        if(lhs.getName() != null && rhs.getName() != null) {
                            return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
                        }
                        if(lhs.getName() == null) {
                            return rhs.getName() == null ? 0 : 1;
                        }
                        return -1;
                    }
                });

                // Dialogs must be touched on the UI thread, so the sorted list is handed back
                // there before the progress is dismissed and the chooser shown.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();

                        showContactChooser(contacts);
                    }
                });
            }
        }.start();
    }

    @Override
    public void onClick(View v)
    {
        if(v.equals(ok)) {
            Intent update = new Intent("com.zenmevia.android.lib.MESSAGE_WIDGET_UPDATED");
            update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            // Limits delivery to receivers inside this app.
            update.setPackage(getPackageName());
            sendBroadcast(update);

            // The launch intent carries EXTRA_APPWIDGET_ID, which the widget host needs together
            // with RESULT_OK to keep the new widget.
            setResult(RESULT_OK, getIntent());
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.widget_preference_activity);
        ok = findViewById(R.id.ok);
        ok.setOnClickListener(this);

        widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        PreferenceManager preferenceManager = getPreferenceManager();
        // Both settings must come before addPreferencesFromResource so the inflated preferences
        // bind to the per-widget file, e.g. widget 17 uses "message_widget_17".
        preferenceManager.setSharedPreferencesMode(Context.MODE_PRIVATE);
        preferenceManager.setSharedPreferencesName(MessageWidgetPreferences.getPreferenceName(widgetId));
        addPreferencesFromResource(R.xml.message_widget_preferences);

        CrmMessageDialog.checkCrmEvent(this, 4);

        content = findPreference("content");
        content.setOnPreferenceClickListener(this);

        theme = (ListPreference)findPreference("theme");
        // A ListPreference shows no current choice by default, so the summary is set to the label
        // of the stored entry.
        theme.setSummary(theme.getEntry());
        theme.setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object value)
    {
        if(preference.equals(theme) && value instanceof String) {
            // The change listener runs before the new value is stored, so it is set here first;
            // otherwise getEntry would still return the old label.
            theme.setValue((String)value);
            theme.setSummary(theme.getEntry());
        }

        // Returning true also lets the framework persist the new value.
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        if(preference.equals(content)) {
            showContactChooser();
        }

        // Returning false leaves the click unconsumed, so default preference handling still runs.
        return false;
    }

    private void showContactChooser(final List<Contact> contacts)
    {
        final ContactsAdapter adapter = new ContactsAdapter(contacts);

        ThemedDialoglistener listener = new ThemedDialoglistener() {
            @Override
            public void onItemClick(DialogInterface dialog, int position) {
                dialog.dismiss();

                // Position 0 keeps this label and a null number, which marks the all-contacts
                // choice.
                CharSequence name = getText(R.string.widget_preference_content_all_title);
                String number = null;

                if(position > 0) {
                    Contact contact = adapter.getItem(position);
                    name = contact.getName();
                    number = I18n.normalizeMsisdn(contact.getNumber());
                }

                // Writes straight to the per-widget file; the content preference itself does not
                // change through this path, so its summary is updated by hand.
                MessageWidgetPreferences.setContent(widgetId, number);
                content.setSummary(name);
            }
        };

        Dialog dialog = AlertUtil.createThemedDialog(this,
                getString(R.string.widget_preference_content_title),
                adapter,
                listener).show();

        // The listener hands this stored dialog, not the one given to onClick, to onItemClick, so
        // it is attached right after show().
        listener.setDialog(dialog);
    }

    private abstract class ThemedDialoglistener implements DialogInterface.OnClickListener
    {
        private Dialog dialog = null;

        @Override
        public final void onClick(DialogInterface d, int which) {
            onItemClick(dialog, which);
        }

        public void setDialog(Dialog dialog) {
            this.dialog = dialog;
        }

        public abstract void onItemClick(DialogInterface dialog, int position);
    }

    /**
     * Puts one extra leading row for all contacts before the sorted contacts, so positions shift
     * by one: with 3 contacts getCount is 4 and position 1 maps to listData index 0.
     */
    class ContactsAdapter extends BaseAdapter
    {
        private List<Contact> listData = new ArrayList<Contact>();

        private ContactManager contactManager = null;

        public ContactsAdapter(List<Contact> contacts)
        {
            // Copies the entries so later changes to the caller's list do not alter the rows.
            listData.addAll(contacts);
            contactManager = App.getContactManager();
        }

        // position 0 is the "all contacts" entry
        @Override
        public int getCount() {
            return listData.size() + 1;
        }

        @Override
        public Contact getItem(int position) {
            // Null marks the all row, so callers check position before using the result, as
            // onItemClick does.
            if(position == 0) {
                return null;
            }

            return listData.get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;
            if(view == null) {
                view = getLayoutInflater().inflate(R.layout.message_widget_contact_item_view, parent, false);
            }

            TextView name = (TextView)view.findViewById(R.id.name);
            TextView number = (TextView)view.findViewById(R.id.number);

            if(position == 0) {
                name.setText(getString(R.string.widget_preference_content_all_title));
                number.setVisibility(View.GONE);
            }
            else {
                Contact contact = getItem(position);
                name.setText(contact.getName());

                // A recycled row may come from the all entry with its number hidden, so it is made
                // visible again.
                number.setVisibility(View.VISIBLE);
                // Group chat addresses show a fixed label instead of the raw address.
                if(contactManager.isAddressGroupChat(contact.getNumber()))
                {
                    number.setText(R.string.widget_preference_content_contact_group_text);
                }
                else
                {
                    number.setText(contact.getNumber());
                }
            }

            return view;
        }
    }
}
