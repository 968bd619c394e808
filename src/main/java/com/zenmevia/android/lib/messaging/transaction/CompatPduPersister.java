/*
 * Wraps the platform PduPersister in a process-wide singleton bound to the application context.
 * load and the five-argument persist pass straight through. The six-argument persist follows the
 * insert with a content resolver update of the thread id. getAddresses collects a PDU's addresses
 * and drops empty values, the insert-address token, this phone's number and duplicates, using
 * PhoneNumberUtils.compare rather than string equality to decide when two numbers match.
 */
package com.zenmevia.android.lib.messaging.transaction;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.MultimediaMessagePdu;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.RetrieveConf;
import com.google.android.mms.pdu.SendReq;
import com.zenmevia.android.lib.util.TelephonyUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The app's access to the system's MMS store through the platform PduPersister: persisting into a
 * given thread, and the addresses of a message.
 */
public class CompatPduPersister
{
    /**
     * Stands in the From header of a message this phone sends.
     */
    private static final String INSERT_ADDRESS_TOKEN = "insert-address-token";

    /**
     * Created lazily under the class lock in getPduPersister and never reset afterwards.
     */
    private static CompatPduPersister instance;

    private final Context context;
    private final PduPersister persister;

    private CompatPduPersister(Context context)
    {
        this.context = context;
        this.persister = PduPersister.getPduPersister(context);
    }

    public static synchronized CompatPduPersister getPduPersister(Context context)
    {
        if (instance == null)
        {
            // Keeping the application context stops the singleton from holding on to the activity
            // or service that first called it.
            instance = new CompatPduPersister(context.getApplicationContext());
        }
        return instance;
    }

    public GenericPdu load(Uri uri) throws MmsException
    {
        return persister.load(uri);
    }

    public Uri persist(GenericPdu pdu, Uri uri, boolean createThreadId, boolean groupMmsEnabled,
            HashMap<Uri, InputStream> preOpenedFiles) throws MmsException
    {
        return persister.persist(pdu, uri, createThreadId, groupMmsEnabled, preOpenedFiles);
    }

    /**
     * Persists the pdu into the given thread; a thread id of 0 or less leaves the thread to
     * createThreadId.
     */
    public Uri persist(GenericPdu pdu, Uri uri, boolean createThreadId, boolean groupMmsEnabled,
            HashMap<Uri, InputStream> preOpenedFiles, long threadId) throws MmsException
    {
        // The message is inserted under whatever thread the persister picks and only then
        // reassigned, so the update needs the uri this call returns.
        Uri result = persister.persist(pdu, uri, createThreadId, groupMmsEnabled, preOpenedFiles);
        if (threadId > 0)
        {
            ContentValues values = new ContentValues(1);
            values.put(Telephony.Mms.THREAD_ID, threadId);
            // Overwrites THREAD_ID on the new row, so a threadId of 42 puts the message in thread
            // 42 whatever createThreadId chose.
            context.getContentResolver().update(result, values, null, null);
        }
        return result;
    }

    /**
     * The sender first, then the recipients (To, Cc and, for a sent message, Bcc), each once.
     *
     * @param excludeMyNumber true to leave out this phone's number
     */
    public List<String> getAddresses(GenericPdu pdu, boolean excludeMyNumber)
    {
        List<String> addresses = new ArrayList<String>();
        if (pdu == null)
        {
            return addresses;
        }

        // Fetched once before any address is checked; when excludeMyNumber is false, or the line
        // number comes back empty, no address is dropped as this phone's own.
        String myNumber = excludeMyNumber ? TelephonyUtil.getLineNumber(context) : null;

        addAddress(addresses, pdu.getFrom(), myNumber);
        if (pdu instanceof MultimediaMessagePdu)
        {
            // To is read for every MultimediaMessagePdu, and both RetrieveConf and SendReq are
            // MultimediaMessagePdu subclasses.
            addAddresses(addresses, ((MultimediaMessagePdu) pdu).getTo(), myNumber);
        }
        if (pdu instanceof RetrieveConf)
        {
            // RetrieveConf and SendReq each declare their own getCc, so each branch needs its own
            // cast.
            addAddresses(addresses, ((RetrieveConf) pdu).getCc(), myNumber);
        }
        else if (pdu instanceof SendReq)
        {
            addAddresses(addresses, ((SendReq) pdu).getCc(), myNumber);
            addAddresses(addresses, ((SendReq) pdu).getBcc(), myNumber);
        }
        return addresses;
    }

    private static void addAddresses(List<String> addresses, EncodedStringValue[] values, String myNumber)
    {
        if (values != null)
        {
            for (EncodedStringValue value : values)
            {
                addAddress(addresses, value, myNumber);
            }
        }
    }

    private static void addAddress(List<String> addresses, EncodedStringValue value, String myNumber)
    {
        if (value == null)
        {
            return;
        }
        String address = value.getString();
        // Drops the token that sent messages carry in place of a real sender and, when a number to
        // exclude is set, any address that the platform compare treats as that number.
        if (TextUtils.isEmpty(address) || INSERT_ADDRESS_TOKEN.equals(address)
                || (!TextUtils.isEmpty(myNumber) && PhoneNumberUtils.compare(address, myNumber)))
        {
            return;
        }
        // A linear scan over the addresses collected so far: the first spelling seen is kept, and
        // a later address that compares equal is dropped even if it is written differently.
        for (String known : addresses)
        {
            if (PhoneNumberUtils.compare(known, address))
            {
                return;
            }
        }
        addresses.add(address);
    }
}
