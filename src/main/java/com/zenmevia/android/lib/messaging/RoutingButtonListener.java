/*
 * Picks the carrier (SMS connector) used to send a compose-screen message, from the recipients,
 * the body text, the attachments, connectivity and a carrier stored per number. Text edits,
 * attachment updates, connectivity broadcasts and updateNumbers each lead to syncedUpdateNumbers.
 * That runs a background task that reads the stored carrier, sorts the connector order list for
 * national or international recipients, lets update() choose the carrier and may start a server
 * refresh of the stored routing. A changed carrier is reported to the RoutingCallback on the UI
 * thread through updateRouting. A long press on the send button, or the static selectRouting,
 * opens a dialog backed by RoutingAdapter, and the user's pick becomes selectedCarrier. init loads
 * the order list on its own thread and holds lock until the load ends, so the background task,
 * which also takes lock, runs only after the list is there.
 */
package com.zenmevia.android.lib.messaging;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.android.lib.activity.registration.MsisdnChangeActivity;
import com.zenmevia.android.lib.contact.Contact;
import com.zenmevia.android.lib.contact.ContactManager;
import com.zenmevia.android.lib.contact.FriendsCache;
import com.zenmevia.android.lib.dialog.InviteFriendDialog;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.messaging.attachment.DraftAttachmentHandler;
import com.zenmevia.android.lib.messaging.attachment.db.MultimediaAttachmentPart;
import com.zenmevia.android.lib.net.PendingJobService;
import com.zenmevia.android.lib.net.api.UserSmsRoutingThread;
import com.zenmevia.android.lib.net.api.UserSmsRoutingThread.SmsRoutingCallback;
import com.zenmevia.android.lib.net.api.UserSmsRoutingThread.SyncAction;
import com.zenmevia.android.lib.util.AlertUtil;
import com.zenmevia.android.lib.util.Lock;
import com.zenmevia.android.lib.util.MessageUtil;
import com.zenmevia.android.lib.util.MmsConverter;
import com.zenmevia.android.lib.util.RoutingUtil;
import com.zenmevia.android.lib.util.connectors.SmsConnectorOrder;
import com.zenmevia.android.lib.util.connectors.SmsConnectorOrderData;
import com.zenmevia.android.lib.util.connectors.SmsConnectorOrderDb;
import com.zenmevia.android.lib.util.connectors.SmsConnectorsCache;
import com.zenmevia.android.theme.util.ThemeUtil;
import com.zenmevia.android.theme.view.ColorableSendButton;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class RoutingButtonListener extends BroadcastReceiver implements OnLongClickListener, TextWatcher, DraftAttachmentHandler.AttachmentListener
{
    /**
     * The resource value is in minutes and is turned into milliseconds, so 60 gives 60 * 60 * 1000
     * = 3,600,000 ms.
     */
    private final static long UPDATE_INTERVAL = App.getContext().getResources().getInteger(R.integer.routing_update_interval) * 60 * 1000L;

    /**
     * When true, the public constructor registers no listeners and skips init, getCarrier always
     * returns the mobile carrier id, isModified is always false and selectRouting reports the
     * mobile carrier at once.
     */
    public final static boolean SIM_ONLY = App.getContext().getResources().getBoolean(R.bool.sim_only);

    public final static boolean DISABLE_CONNECTORS = App.getContext().getResources().getBoolean(R.bool.disable_connectors);

    /**
     * When true, long presses open no dialog and no connectivity receiver is registered; when
     * false, the dialog checks pass true as the connected flag whatever the real state.
     */
    public final static boolean DISABLE_MANUAL_SELECTION = App.getContext().getResources().getBoolean(R.bool.routing_disable_manual_selection);

    private final static Logger logger = Logger.getLogger(RoutingButtonListener.class);

    /**
     * Classifies the recipient list so that the order list can be sorted for domestic or foreign
     * numbers.
     */
    private enum Recipients
    {
        NATIONAL_ONLY, INTERNATIONAL_ONLY, MIXED
    }

    public interface RoutingCallback
    {
        void onCarrierSelected(int carrier, String carrierInfo, int sendButtonColor);
    }

    private final Context context;

    private Button sendButton;

    /**
     * Replaced as a whole by the loader thread in init and sorted in place by sort; reads and
     * sorts go through the lock object's monitor.
     */
    private List<SmsConnectorOrderData> orderList = new ArrayList<>();

    private List<String> contactNumbers = null;

    /**
     * -1 means no choice; carrier is the effective choice, selectedCarrier the user's manual pick
     * and storedCarrier the one saved for a single recipient number.
     */
    private int carrier = -1;
    private int selectedCarrier = -1;
    private int storedCarrier = -1;
    private String messageBody;
    /**
     * Sum of the attachment file sizes in bytes, or Integer.MAX_VALUE once any part has a type
     * MmsConverter does not support.
     */
    private int attachmentSize;
    private boolean forceGroupMms;

    private RoutingCallback callback;

    private RoutingAdapter ra;
    private AlertDialog alert;

    private final Lock lock = new Lock();

    /**
     * Starts from PendingJobService in init and then follows connectivity broadcasts.
     */
    private boolean isConnected = true;

    /**
     * Keeps register and unregister calls balanced, because unregistering a receiver that is not
     * registered throws.
     */
    private boolean receiverRegistered = false;

    public RoutingButtonListener(Context context, Button sendButton, DraftAttachmentHandler attachmentHandler, EditText editText, RoutingCallback callback)
    {
        super();
        this.context = context;
        this.sendButton = sendButton;
        this.callback = callback;

        // In SIM_ONLY mode the listener stays passive: no text or attachment events, no long-press
        // handler and no order list load.
        if (!SIM_ONLY)
        {
            editText.addTextChangedListener(this);
            attachmentHandler.addAttachmentListener(this);

            init();
        }
    }

    /**
     * Used only by selectRouting: there is no send button and no listeners, and the callback is
     * set later, once the numbers have been evaluated.
     */
    private RoutingButtonListener(Context context, String message)
    {
        super();
        this.context = context;
        this.messageBody = message;

        init();
    }

    /**
     * Refreshes the stored routing from the server only for a single recipient with a valid login
     * number while credentials exist, and only when the last update is older than UPDATE_INTERVAL;
     * with a 60 minute interval, an update 90 minutes old triggers a GET.
     */
    private void checkAsyncUpdate()
    {
        if (!App.getApiAuthHandler().hasCredentials())
        {
            return;
        }

        if (contactNumbers == null || contactNumbers.size() != 1 || contactNumbers.get(0) == null)
        {
            return;
        }

        String msisdn = I18n.normalizeMsisdn(contactNumbers.get(0));

        if (!I18n.isMsisdnLoginValid(msisdn))
        {
            return;
        }

        long timestamp = RoutingUtil.getLastUpdate(context, msisdn);
        if ((System.currentTimeMillis() - timestamp) > UPDATE_INTERVAL)
        {
            SmsRoutingCallback routingCallback = code ->
            {
                // A successful GET (code 0) re-runs the evaluation so that the refreshed stored
                // carrier is picked up, but only when no manual pick differs from the stored one.
                if (code == 0 && !isModified())
                {
                    syncedUpdateNumbers();
                }
            };
            new UserSmsRoutingThread(SyncAction.GET, msisdn, routingCallback).start();
        }
    }

    /**
     * The first usable number sets the class, and a number of the other class turns it into MIXED,
     * which then never changes; [domestic, foreign] goes NATIONAL_ONLY then MIXED. A null list, or
     * one with only null or empty entries, falls back to NATIONAL_ONLY.
     */
    private Recipients checkNationalInternational()
    {
        Recipients recipients = null;
        if (contactNumbers != null)
        {
            for (String contactNumber : contactNumbers)
            {
                if (contactNumber != null && contactNumber.length() > 0)
                {
                    String msisdn = I18n.normalizeMsisdn(contactNumber);
                    if (I18n.isMsisdnDomestic(msisdn))
                    {
                        if (recipients == null)
                        {
                            recipients = Recipients.NATIONAL_ONLY;
                        }
                        else if (recipients == Recipients.INTERNATIONAL_ONLY)
                        {
                            recipients = Recipients.MIXED;
                        }
                    }
                    else
                    {
                        if (recipients == null)
                        {
                            recipients = Recipients.INTERNATIONAL_ONLY;
                        }
                        else if (recipients == Recipients.NATIONAL_ONLY)
                        {
                            recipients = Recipients.MIXED;
                        }
                    }
                }
            }
        }

        if (recipients == null)
        {
            recipients = Recipients.NATIONAL_ONLY;
        }

        return recipients;
    }

    private SmsConnectorOrderData getCarrierData()
    {
        return getCarrierData(carrier);
    }

    /**
     * Linear search of the order list; returns null for an id with no entry, such as -1 or an id
     * chosen before the list was loaded.
     */
    private SmsConnectorOrderData getCarrierData(int carrierId)
    {
        synchronized (lock)
        {
            for (SmsConnectorOrderData data : orderList)
            {
                if (data.getCarrierId() == carrierId)
                {
                    return data;
                }
            }
        }
        return null;
    }

    /**
     * Maps the connector kind to a label; the checks run in order and the first matching flag
     * wins, so a connector with several flags gets the earliest label.
     */
    private static String getCarrierInfo(Context context, SmsConnectorOrderData carrier)
    {
        String carrierInfo;
        if (carrier == null)
        {
            carrierInfo = context.getString(R.string.carrier_info_none);
        }
        else if (carrier.isFriends())
        {
            carrierInfo = context.getString(R.string.carrier_info_a2a);
        }
        else if (carrier.isMobileCarrier())
        {
            carrierInfo = context.getString(R.string.carrier_info_sms);
        }
        else if (carrier.isMobileCarrier2())
        {
            carrierInfo = context.getString(R.string.carrier_info_sms2);
        }
        else if (carrier.isMobileCarrierMms())
        {
            carrierInfo = context.getString(R.string.carrier_info_mms);
        }
        else
        {
            carrierInfo = context.getString(R.string.carrier_info_connector);
        }
        return carrierInfo;
    }

    private void init()
    {
        isConnected = PendingJobService.isConnected(context);
        logger.debug("isConnected: " + isConnected);

        if (sendButton != null)
        {
            sendButton.setOnLongClickListener(this);
        }

        // held until the connector order list has been loaded
        lock.lock();
        // Runs off the caller's thread; the lock taken above is released here only after orderList
        // has been replaced.
        new Thread()
        {
            @Override
            public void run()
            {
                orderList = SmsConnectorsCache.getConnectorOrderList(true);
                logger.debug("order list loaded: " + orderList.size());
                lock.unlock();
            }
        }.start();
    }

    public int getCarrier()
    {
        if (SIM_ONLY)
        {
            return SmsConnectorOrderDb.StaticConnector.MOBILE_CARRIER.carrierId;
        }
        return carrier;
    }

    public List<String> getContactNumbers()
    {
        return contactNumbers;
    }

    public String getMessageBody()
    {
        return messageBody;
    }

    /**
     * True only for a manual pick that differs from the stored carrier: selected 3 with stored 3
     * gives false, and selected 3 with stored -1 gives true.
     */
    public boolean isModified()
    {
        if (SIM_ONLY)
        {
            return false;
        }
        return (selectedCarrier >= 0 && selectedCarrier != storedCarrier);
    }

    /**
     * Must be balanced by onDetachFromActivity; the receiver flag makes repeated calls harmless.
     */
    public void onAttachToActivity()
    {
        if (context != null && !DISABLE_MANUAL_SELECTION && !receiverRegistered)
        {
            context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            logger.debug("receiver registered");
            receiverRegistered = true;
        }
    }

    /**
     * Two supported parts of 100 and 250 bytes give 350; one unsupported part gives
     * Integer.MAX_VALUE, so the MMS size check in update() never passes for it.
     */
    @Override
    public void onAttachmentsUpdated(List<MultimediaAttachmentPart> parts)
    {
        attachmentSize = 0;
        for (MultimediaAttachmentPart part : parts)
        {
            if (!MmsConverter.isContentSupportedType(part.getMimeType()))
            {
                attachmentSize = Integer.MAX_VALUE;
                break;
            }

            attachmentSize += part.getFileSize();
        }

        update();
    }

    @Override
    public void onUpdateText(String text)
    {
        // not implemented
    }

    public void onDetachFromActivity()
    {
        if (context != null && receiverRegistered)
        {
            context.unregisterReceiver(this);
            receiverRegistered = false;
        }
    }

    @Override
    public boolean onLongClick(View v)
    {
        // The press is consumed even when manual selection is disabled, so no other long-press
        // handling runs.
        if (!DISABLE_MANUAL_SELECTION)
        {
            showRoutingOptions();
        }
        return true;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (TextUtils.equals(action, ConnectivityManager.CONNECTIVITY_ACTION))
        {
            // A missing EXTRA_NO_CONNECTIVITY counts as connected; only a change of state re-runs
            // the evaluation.
            boolean isConnected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            if (this.isConnected != isConnected)
            {
                this.isConnected = isConnected;
                syncedUpdateNumbers();
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // not implemented
    }

    /**
     * Chooses a carrier for a stored conversation without a compose screen. It evaluates the
     * conversation's numbers on a temporary listener, then either picks the only fitting connector
     * or shows the dialog.
     */
    public static void selectRouting(Context context, String messageBody, long conversationId, int selected,
            boolean forceGroupMms, RoutingCallback callback)
    {
        if (SIM_ONLY)
        {
            if (callback != null)
            {
                // Builds a one-off mobile carrier entry only to get its id, label and color for
                // the callback.
                SmsConnectorOrderData mobileCarrier = new SmsConnectorOrderData();
                SmsConnectorOrder order = new SmsConnectorOrder();
                order.setPackageName(SmsConnectorOrderDb.StaticConnector.MOBILE_CARRIER.packageName);
                order.setName(context.getString(R.string.routing_mobile_carrier_name));
                mobileCarrier.setOrder(order);
                callback.onCarrierSelected(mobileCarrier.getCarrierId(), getCarrierInfo(context, mobileCarrier), mobileCarrier.getColor());
            }
            return;
        }

        List<String> addresses = RoutingUtil.getNumbers(MessageManager.getConversation(context, conversationId, true));

        RoutingButtonListener rbl = new RoutingButtonListener(context, messageBody);
        rbl.forceGroupMms = forceGroupMms;
        // The Handler binds to the calling thread's looper, so the block below runs on that thread
        // after the background evaluation ends.
        final Handler mHandler = new Handler();
        rbl.updateNumbers(addresses, () -> mHandler.post(() ->
        {
            // Overrides whatever update() chose with the caller's selection; the callback is
            // attached only now, so the automatic choice made during evaluation is never reported.
            rbl.carrier = selected;
            rbl.callback = callback;

            int hits = 0;
            SmsConnectorOrderData foundCarrier = null;
            synchronized (rbl.lock)
            {
                for (SmsConnectorOrderData data : rbl.orderList)
                {
                    // This check uses attachment size 0 and connected true, unlike update(), which
                    // uses the real values.
                    if (MessageUtil.checkCarrier(data, rbl.getContactNumbers(), true, rbl.getMessageBody(),
                            0, forceGroupMms))
                    {
                        hits++;
                        foundCarrier = data;
                    }
                }
            }

            // Exactly one fitting connector is used without asking; none or several open the
            // dialog, with the caller's selection checked in it.
            if (hits == 1)
            {
                if (foundCarrier.getCarrierId() != rbl.carrier)
                {
                    rbl.carrier = foundCarrier.getCarrierId();
                    rbl.selectedCarrier = foundCarrier.getCarrierId();
                }
                rbl.updateRouting();
            }
            else
            {
                rbl.showRoutingOptions();
            }
        }));
    }

    private void showRoutingOptions()
    {
        int defaultCarrier = carrier;

        Contact contact = null;
        boolean isFriendAvailable = false;

        // A contact is resolved only for a single recipient that is the echo address, a valid
        // number or a group chat; it drives the friends availability check and the invite row.
        if (contactNumbers != null && contactNumbers.size() == 1 && contactNumbers.get(0) != null
                && (ContactManager.ECHO_CONTACT_ADDRESS.equals(contactNumbers.get(0)) || I18n.isMsisdnValid(I18n.normalizeMsisdn(contactNumbers.get(0)))
                        || App.getContactManager().isAddressGroupChat(contactNumbers.get(0))))
        {
            contact = App.getContactManager().getContact(contactNumbers.get(0), false);
            isFriendAvailable = FriendsCache.isFriendAvailable(contact.getNumber());
        }

        ra = new RoutingAdapter(defaultCarrier, contact, isFriendAvailable);

        final Contact finalContact = contact;
        final boolean finalIsFriendAvailable = isFriendAvailable;

        // A friends entry opens the number screen when the user has no number of their own, or the
        // invite dialog when the friend is unavailable. Any other entry is applied only if it
        // still passes the carrier check. The dialog is dismissed in every branch.
        DialogInterface.OnClickListener listener = (dialog, which) ->
        {
            SmsConnectorOrderData o = ra.getItem(which);
            if (o.isFriends() && App.getAccountPreferences().getMsisdn() == null)
            {
                context.startActivity(new Intent(context, MsisdnChangeActivity.class));
            } else if (finalContact != null && o.isFriends() && !finalIsFriendAvailable)
            {
                new InviteFriendDialog(context, finalContact).show();
            }
            else
            {
                if (MessageUtil.checkCarrier(o, contactNumbers, !DISABLE_MANUAL_SELECTION || isConnected, messageBody,
                        attachmentSize, forceGroupMms))
                {
                    // Only a different pick becomes selectedCarrier, so re-tapping the current
                    // carrier does not mark the routing as modified, though it is still reported.
                    if (o.getCarrierId() != carrier)
                    {
                        carrier = o.getCarrierId();
                        selectedCarrier = o.getCarrierId();
                    }
                    updateRouting();
                }
            }
            alert.dismiss();
        };

        try
        {
            alert = AlertUtil.createThemedDialog(context, context.getResources().getString(R.string.dialog_routing_title),
                    ra, listener).show();
        }
        catch (WindowManager.BadTokenException e)
        {
            logger.warn("tried to show routing options but activity is no longer running");
        }
    }

    private void sort(boolean nationalNumbers)
    {
        synchronized (lock)
        {
            if (nationalNumbers)
            {
                SmsConnectorOrderData.sortNational(orderList);
            }
            else
            {
                SmsConnectorOrderData.sortInternational(orderList);
            }
        }
    }

    private void syncedUpdateNumbers()
    {
        syncedUpdateNumbers(null);
    }

    /**
     * The background step takes lock, so it waits for the order list load. storedCarrier must be
     * set before update() because update() prefers it, and sorting comes before update() so that
     * determineBestCarrier sees the sorted list. The listener runs on the UI thread once
     * everything is done.
     */
    private void syncedUpdateNumbers(final Runnable listener)
    {
        new AsyncTask<Void, Void, Object>()
        {
            @Override
            protected Object doInBackground(Void... params)
            {
                lock.lock();
                // Cleared first so a stored carrier from an earlier single recipient does not
                // survive a change to several recipients, a group chat or the echo address.
                storedCarrier = -1;

                if (contactNumbers != null && contactNumbers.size() == 1)
                {
                    String contactAddress = contactNumbers.get(0);
                    if (!ContactManager.ECHO_CONTACT_ADDRESS.equals(contactAddress)
                            && !App.getContactManager().isAddressGroupChat(contactNumbers.get(0)))
                    {
                        if (contactAddress != null && contactAddress.length() > 0)
                        {
                            String msisdn = I18n.normalizeMsisdn(contactAddress);
                            storedCarrier = RoutingUtil.getStoredCarrier(context, msisdn);
                        }
                    }
                }

                Recipients recipients = checkNationalInternational();
                // MIXED lists are sorted as national; only purely foreign recipients get the
                // international order.
                sort(recipients != Recipients.INTERNATIONAL_ONLY);
                update();
                checkAsyncUpdate();

                lock.unlock();
                return null;
            }

            @Override
            protected void onPostExecute(Object result)
            {
                if (listener != null)
                {
                    listener.run();
                }
            }
        }.execute();
    }

    /**
     * The candidate is the manual pick, else the stored carrier. It is kept while it still passes
     * the carrier check; otherwise determineBestCarrier chooses from the whole list. A plain
     * mobile carrier the user did not pick is upgraded to MMS for several recipients, or for
     * attachments under the MMS size limit; with a 300,000 limit, 120,000 bytes of attachments
     * moves to MMS.
     */
    private void update()
    {
        int checkCarrier = selectedCarrier >= 0 ? selectedCarrier : storedCarrier >= 0 ? storedCarrier : -1;
        boolean update = true;
        if (checkCarrier != -1)
        {
            update = !MessageUtil.checkCarrier(getCarrierData(checkCarrier), contactNumbers, isConnected,
                    messageBody, attachmentSize, forceGroupMms);
        }

        if (update)
        {
            checkCarrier = MessageUtil.determineBestCarrier(contactNumbers, isConnected, messageBody,
                    attachmentSize, orderList, forceGroupMms);
        }

        if (checkCarrier == SmsConnectorOrderDb.StaticConnector.MOBILE_CARRIER.carrierId
                && checkCarrier != selectedCarrier)
        {
            AccountPreferences preferences = App.getAccountPreferences();
            if (contactNumbers != null && contactNumbers.size() > 1 && preferences.isMmsSendingEnabled())
            {
                checkCarrier = SmsConnectorOrderDb.StaticConnector.MOBILE_CARRIER_MMS.carrierId;
            }
            else if (attachmentSize > 0 && preferences.isMmsSendingEnabled())
            {
                if (preferences.getMmsMaxMessageSize() > attachmentSize)
                {
                    checkCarrier = SmsConnectorOrderDb.StaticConnector.MOBILE_CARRIER_MMS.carrierId;
                }
            }
        }

        // Only a change is reported, and only when the context is an Activity, because the report
        // must run on its UI thread.
        if (carrier != checkCarrier)
        {
            carrier = checkCarrier;
            if (context instanceof Activity)
            {
                ((Activity) context).runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        updateRouting();
                    }
                });
            }
        }
    }

    /**
     * An id with no order list entry, such as -1, is reported with the "none" label and the SIM
     * color.
     */
    private void updateRouting()
    {
        if (callback != null)
        {
            SmsConnectorOrderData carrier = getCarrierData();
            if (carrier != null)
            {
                callback.onCarrierSelected(this.carrier, getCarrierInfo(context, carrier), carrier.getColor());
            }
            else
            {
                callback.onCarrierSelected(this.carrier, getCarrierInfo(context, null), ColorableSendButton.SIM_COLOR);
            }
        }
    }

    public void updateNumbers(List<String> addresses)
    {
        if (SIM_ONLY)
        {
            return;
        }
        updateNumbers(addresses, null);
    }

    /**
     * Stores the list as given and re-evaluates; the listener, if any, runs when the evaluation
     * has finished.
     */
    private void updateNumbers(List<String> addresses, final Runnable listener)
    {
        contactNumbers = addresses;
        syncedUpdateNumbers(listener);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
        // not implemented
    }

    /**
     * Skips re-evaluation when the current carrier still accepts the text and there is no manual
     * pick, the pick is current, or the pick still cannot take the text. If the pick is 5 but 2 is
     * current because the text was too long, shortening the text re-runs update(), which returns
     * to 5.
     */
    @Override
    public void afterTextChanged(Editable s)
    {
        messageBody = s.toString();

        if (MessageUtil.checkLengthAndEncoding(getCarrierData(), messageBody) && (selectedCarrier == -1
                || (carrier == selectedCarrier
                || !MessageUtil.checkLengthAndEncoding(getCarrierData(selectedCarrier), messageBody))))
        {
            return;
        }

        syncedUpdateNumbers();
    }

    public void setForceGroupMms(boolean forceGroupMms)
    {
        this.forceGroupMms = forceGroupMms;
    }

    /**
     * Builds its rows once, at construction, from the connectors that pass the carrier check. A
     * failing friends connector is kept as an activation row when the user has no number, or as an
     * invite row when the friend is unavailable; other failing connectors are dropped.
     */
    class RoutingAdapter extends BaseAdapter
    {

        private final Contact contact;
        private final List<SmsConnectorOrderData> listData;
        /**
         * Shadows the outer field; here it is the carrier current when the dialog opened and only
         * drives the radio check.
         */
        private int selectedCarrier;

        private boolean showA2aActivate;
        private boolean showA2aInvite;

        public RoutingAdapter(int selectedCarrier, Contact contact, boolean isFriendAvailable)
        {
            this.contact = contact;
            this.selectedCarrier = selectedCarrier;
            listData = new ArrayList<>();

            synchronized (lock)
            {
                for (SmsConnectorOrderData data : orderList)
                {
                    if (MessageUtil.checkCarrier(data, contactNumbers, !DISABLE_MANUAL_SELECTION || isConnected, messageBody,
                            attachmentSize, forceGroupMms))
                    {
                        listData.add(data);
                    }
                    else if (data.isFriends())
                    {
                        if (App.getAccountPreferences().getMsisdn() == null)
                        {
                            showA2aActivate = true;
                            listData.add(data);
                        }
                        else if (contact != null && !isFriendAvailable)
                        {
                            showA2aInvite = true;
                            listData.add(data);
                        }
                        else
                        {
                            logger.debug("dont show connector: " + isConnected + ", " + data.getCarrierId() + ", "
                                    + (contactNumbers == null ? "N" : contactNumbers.size()));
                        }
                    }
                }
            }
        }

        @Override
        public int getCount()
        {
            return listData.size();
        }

        @Override
        public long getItemId(int position)
        {
            return listData.get(position).getCarrierId();
        }

        @Override
        public SmsConnectorOrderData getItem(int position)
        {
            return listData.get(position);
        }

        /**
         * Inflates a new view on every call without reusing convertView. The activation layout is
         * checked before the invite layout, and the invite row reads contact, which is non-null
         * whenever showA2aInvite is set.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            SmsConnectorOrderData s = getItem(position);

            View v;
            if (s.isFriends() && showA2aActivate)
            {
                v = LayoutInflater.from(context).inflate(R.layout.routing_dialog_a2a_activate_view, parent, false);
                ((ColorableSendButton) v.findViewById(R.id.carrier_icon)).setColor(s.getColor());
            }
            else if (s.isFriends() && showA2aInvite)
            {
                v = LayoutInflater.from(context).inflate(R.layout.routing_dialog_a2a_invite_view, parent, false);
                ((TextView) v.findViewById(R.id.header)).setText(context.getString(R.string.friends_invite_header, contact.getName()));
                ((ImageView) v.findViewById(R.id.icon)).setImageDrawable(ThemeUtil.getTintDrawable(context,
                        context.getResources().getDrawable(R.drawable.ic_new_friend), R.color.secondary_text_color, true));
            }
            else
            {
                v = LayoutInflater.from(context).inflate(R.layout.routing_dialog_item_view, parent, false);
                ((ColorableSendButton) v.findViewById(R.id.carrier_icon)).setColor(s.getColor());
                ((TextView) v.findViewById(R.id.carrier)).setText(s.getName());
                ((RadioButton) v.findViewById(R.id.carrier_radio)).setChecked(s.getCarrierId() == selectedCarrier);
            }
            return v;
        }

    }

}
