/*
 * Resolves the MMSC url and the proxy for an MMS transaction. The three-value constructor takes
 * them as given. The context constructors prefer the MMS APN settings stored in the account
 * preferences, unless told to ignore them, and otherwise query the current carrier APNs and keep
 * the first row whose type serves MMS and has an MMSC. Afterwards the proxy is cleared where it
 * must not be used, or given port 80 where it has an address but no positive port. The getters
 * only read the result, and isProxySet() decides whether HTTP goes through the proxy.
 */
package com.zenmevia.android.lib.messaging.transaction;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.account.AccountPreferences;

import org.apache.log4j.Logger;

/**
 * The MMSC and the proxy (address and port) an MMS transaction talks to: given, stored in the
 * account preferences (the MMS APN settings), or read from the current APN of type mms.
 */
public class TransactionSettings
{
    private static Logger logger = Logger.getLogger(TransactionSettings.class);

    /**
     * The numbers in the comments are the indexes readApn passes to cursor.getString, so
     * reordering the columns means changing those reads too.
     */
    private static final String[] APN_PROJECTION = {
        Telephony.Carriers.TYPE, // 0
        Telephony.Carriers.MMSC, // 1
        Telephony.Carriers.MMSPROXY, // 2
        Telephony.Carriers.MMSPORT // 3
    };

    /**
     * Used only when a proxy address is set but the port is missing, zero or negative.
     */
    private static final int DEFAULT_PROXY_PORT = 80;

    /**
     * These defaults stay where readApn gets no cursor or no matching row: an empty MMSC url, no
     * proxy address and port -1.
     */
    private String serviceCenter = "";
    private String proxyAddress = "";
    private int proxyPort = -1;

    public TransactionSettings(String mmscUrl, String proxyAddress, int proxyPort)
    {
        // Only the url is trimmed here, and a null url stays null, while the other constructors
        // turn a missing value into an empty string.
        this.serviceCenter = mmscUrl != null ? mmscUrl.trim() : null;
        this.proxyAddress = proxyAddress;
        this.proxyPort = proxyPort;
    }

    public TransactionSettings(Context context, String apnName, boolean useProxy)
    {
        this(context, apnName, useProxy, false);
    }

    /**
     * @param apnName the name of the APN to read, null for any current APN of type mms
     * @param useProxy false where the proxy cannot be reached, e.g. over wifi
     * @param ignoreStoredSettings true to read the APN even where MMS APN settings are stored
     */
    public TransactionSettings(Context context, String apnName, boolean useProxy, boolean ignoreStoredSettings)
    {
        AccountPreferences accountPreferences = App.getAccountPreferences();
        // Stored settings win only when they are enabled in the preferences and the caller did not
        // ask to ignore them.
        if (!ignoreStoredSettings && accountPreferences.isMmsApnEnabled())
        {
            serviceCenter = trim(accountPreferences.getMmsApnMmsc());
            proxyAddress = trim(accountPreferences.getMmsApnMmsProxy());
            // The stored port is taken as is; the check below replaces a zero or negative port
            // with 80 when a proxy address is set.
            proxyPort = accountPreferences.getMmsApnMmsPort();
        }
        else
        {
            readApn(context, apnName);
        }

        // Example: a proxy with port 0 and useProxy true ends with port 80; with useProxy false,
        // the address and port are cleared whatever was read.
        if (!useProxy)
        {
            proxyAddress = "";
            proxyPort = -1;
        }
        else if (isProxySet() && proxyPort <= 0)
        {
            proxyPort = DEFAULT_PROXY_PORT;
        }
    }

    private void readApn(Context context, String apnName)
    {
        String selection = null;
        String[] selectionArgs = null;
        // A blank name queries all current APNs; otherwise only the rows whose APN equals the
        // trimmed name.
        if (!TextUtils.isEmpty(apnName))
        {
            selection = Telephony.Carriers.APN + "=?";
            selectionArgs = new String[] { apnName.trim() };
        }

        Cursor cursor = null;
        try
        {
            cursor = context.getContentResolver().query(Uri.withAppendedPath(Telephony.Carriers.CONTENT_URI, "current"),
                    APN_PROJECTION, selection, selectionArgs, null);
        }
        catch (Exception e)
        {
            // reading the APNs needs a permission newer systems give only to carrier apps
            logger.info("unable to read the apn settings", e);
        }
        // A thrown or null query leaves the defaults above, so the MMSC url stays empty.
        if (cursor == null)
        {
            logger.info("no apn settings found for " + apnName);
            return;
        }

        try
        {
            while (cursor.moveToNext())
            {
                // Rows without an MMSC are skipped even if their type fits; for example, type
                // "default,mms" with an MMSC is taken.
                if (isMmsApnType(cursor.getString(0)) && !TextUtils.isEmpty(cursor.getString(1)))
                {
                    serviceCenter = trim(cursor.getString(1));
                    proxyAddress = trim(cursor.getString(2));
                    try
                    {
                        // A null or non-numeric port lands in the catch and becomes -1; the
                        // constructor later turns that into 80 if a proxy address is set.
                        proxyPort = Integer.parseInt(cursor.getString(3).trim());
                    }
                    catch (Exception e)
                    {
                        proxyPort = -1;
                    }
                    // Only the first matching row counts, even if later rows also serve MMS.
                    break;
                }
            }
        }
        finally
        {
            cursor.close();
        }
    }

    /**
     * An empty type, "*" or a list holding "mms" serves MMS.
     */
    private static boolean isMmsApnType(String types)
    {
        if (TextUtils.isEmpty(types))
        {
            return true;
        }
        // Each comma-separated entry is trimmed and compared; "default, MMS" matches because "mms"
        // ignores case, while "*" must match exactly.
        for (String type : types.split(","))
        {
            if ("mms".equalsIgnoreCase(type.trim()) || "*".equals(type.trim()))
            {
                return true;
            }
        }
        return false;
    }

    private static String trim(String value)
    {
        // Turns null into an empty string, so isProxySet() and the MMSC url read an absent value
        // as empty.
        return value != null ? value.trim() : "";
    }

    public String getMmscUrl()
    {
        return serviceCenter;
    }

    public String getProxyAddress()
    {
        return proxyAddress;
    }

    public int getProxyPort()
    {
        return proxyPort;
    }

    public boolean isProxySet()
    {
        // Only the address decides whether a proxy is set; the port is not checked here.
        return !TextUtils.isEmpty(proxyAddress);
    }
}
