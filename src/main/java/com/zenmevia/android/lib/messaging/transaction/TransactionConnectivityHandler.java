/*
 * Obtains a network for MMS transactions on API 23+ and supplies matching proxy settings, allowing
 * one retry. start() either reuses connected wifi when the account allows MMS over wifi, or
 * requests a cellular MMS network and waits up to 24 s; stop() releases that request.
 * getTransactionSettings builds settings for the chosen path and ensureRouteToHost binds the
 * process to the obtained network. After a failure shouldRetryTransaction may switch to wifi or to
 * freshly read APN settings, which reportSuccessfulTransaction saves to the account preferences.
 * The retry flags are cleared only when start() begins with no active request.
 */
package com.zenmevia.android.lib.messaging.transaction;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.telephony.TelephonyManager;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.android.lib.util.SystemUtil;

import org.apache.log4j.Logger;

@TargetApi(23)
public class TransactionConnectivityHandler {
    private static Logger logger = Logger.getLogger(TransactionConnectivityHandler.class);

    protected Context context;
    protected ConnectivityManager connectivityManager;

    /**
     * activeNetwork is the default network captured in start(); network is the MMS network
     * delivered by the callback, written on the callback thread and read by the polling loop.
     */
    private Network activeNetwork;
    private Network network;

    private ConnectivityManager.NetworkCallback networkCallback;
    private TransactionSettings transactionSettings;
    /**
     * retryNewSettings and retryOverWifi record that the one retry has been taken; useWifi selects
     * proxy-less settings and leaves the process unbound.
     */
    private boolean retryNewSettings;
    private boolean retryOverWifi;
    private boolean useWifi;

    /**
     * Latest info for the chosen network; its extra info is passed to TransactionSettings on the
     * cellular path.
     */
    private NetworkInfo networkInfo;

    public TransactionConnectivityHandler(Context context) {
        this.context = context;
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private NetworkInfo getNetworkInfo() {
        // Null until the callback has delivered a network, and again after stop().
        return (network != null) ? connectivityManager.getNetworkInfo(network) : null;
    }

    @TargetApi(23)
    public static boolean isSupported() {
        return SystemUtil.SDK_VERSION >= 23;
    }

    /**
     * Both arguments are unused; the process is bound only when a cellular MMS network was
     * obtained, so on wifi traffic follows default routing.
     */
    public void ensureRouteToHost(String url, TransactionSettings transactionSettings) {
        if (network != null) {
            connectivityManager.bindProcessToNetwork(network);
        }
    }

    public TransactionSettings getTransactionSettings(String mmscUrl, String proxyAddress, int proxyPort) {
        // During a new-settings retry the settings chosen in shouldRetryTransaction win and the
        // arguments are ignored.
        if (retryNewSettings) {
            return transactionSettings;
        }

        if (useWifi) {
            // Over wifi the proxy is dropped: null address and port 0.
            transactionSettings = new TransactionSettings(mmscUrl, null, 0);
        } else {
            transactionSettings = new TransactionSettings(mmscUrl, proxyAddress, proxyPort);
        }
        return transactionSettings;
    }

    public TransactionSettings getTransactionSettings() {
        if (retryNewSettings) {
            return transactionSettings;
        }

        if (useWifi) {
            transactionSettings = new TransactionSettings(context, null, false);
        } else {
            // Passes the APN extra info of the obtained network, or null if start() ended without
            // one.
            transactionSettings = new TransactionSettings(context, (networkInfo != null) ? networkInfo.getExtraInfo() : null, true);
        }

        return transactionSettings;
    }

    /**
     * Saves the mode the retry proved to work: the wifi preference, or the new MMSC, proxy and
     * port with the APN override enabled. Without a retry nothing changes.
     */
    public void reportSuccessfulTransaction() {
        if (retryOverWifi) {
            AccountPreferences accountPreferences = App.getAccountPreferences();
            accountPreferences.setMmsOverWifi(true);
            if (logger.isDebugEnabled()) {
                logger.debug("transaction successful - enable mms over wifi");
            }
        } else if (retryNewSettings) {
            AccountPreferences accountPreferences = App.getAccountPreferences();
            accountPreferences.setMmsApnMmsc(transactionSettings.getMmscUrl());
            accountPreferences.setMmsApnMmsProxy(transactionSettings.getProxyAddress());
            accountPreferences.setMmsApnMmsPort(transactionSettings.getProxyPort());
            accountPreferences.setMmsApnEnabled(true);
            if (logger.isDebugEnabled()) {
                logger.debug("transaction successful - enable new settings");
            }
        }
    }

    /**
     * Expects transactionSettings to be set by an earlier getTransactionSettings call, since it is
     * compared below. Returns false after any earlier retry, without an operator name, or while
     * roaming.
     */
    public boolean shouldRetryTransaction() {
        if (retryOverWifi || retryNewSettings) {
            return false;
        }

        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = manager.getNetworkOperatorName();
        String mccMnc = manager.getNetworkOperator();
        if ((operator == null) || manager.isNetworkRoaming()) {
            return false;
        }

        NetworkInfo mobileInfo = getNetworkInfo();

        if ((logger.isDebugEnabled())) {
            logger.debug("should transaction retried - operator: " + operator + ", mcc mnc: " + mccMnc + ", mobile connected: " + ((mobileInfo != null) && mobileInfo.isConnected()));
        }

        AccountPreferences accountPreferences = App.getAccountPreferences();

        // isMmsOverWifi is tri-state; only null, meaning never decided, allows a wifi retry.
        if ((activeNetwork != null) && (accountPreferences.isMmsOverWifi() == null)) {
            NetworkInfo activeInfo = connectivityManager.getNetworkInfo(activeNetwork);
            boolean activeIsWifi = (activeInfo != null) && (activeInfo.getType() == ConnectivityManager.TYPE_WIFI) && activeInfo.isConnectedOrConnecting();
            if (logger.isDebugEnabled()) {
                logger.debug("should transaction retried - wifi connected: " + activeIsWifi);
            }
            if (activeIsWifi && accountPreferences.isMmsOverWifi() == null) {
                // Sprint-like US networks: drop the mobile network and retry the transaction over wifi
                if ((mccMnc.matches("(310|311)\\d+")) && operator.trim().matches(".*(Sprint|Boost|Virgin).*")) {
                    stop();
                    useWifi = true;
                    retryOverWifi = true;
                    return true;
                }
            }
        }

        // Rereads APN settings for the connected MMS network and retries only if MMSC URL, proxy
        // presence, address or port differ; e.g. the same URL with port 8080 instead of 80
        // triggers a retry with the new settings.
        if ((mobileInfo != null) && mobileInfo.isConnected()) {
            TransactionSettings newTransactionSettings = new TransactionSettings(context, mobileInfo.getExtraInfo(), true, true);
            if (!newTransactionSettings.getMmscUrl().equals(transactionSettings.getMmscUrl()) || (newTransactionSettings.isProxySet() != transactionSettings.isProxySet()) ||
                    !newTransactionSettings.getProxyAddress().equals(transactionSettings.getProxyAddress()) ||
                    (newTransactionSettings.getProxyPort() != transactionSettings.getProxyPort())) {
                transactionSettings = newTransactionSettings;
                retryNewSettings = true;
                return true;
            }
        }

        // Identical settings and no wifi option leave no reason to retry.
        return false;
    }

    public NetworkInfo start() {

        // A registered callback means a request is already active; then only the network info is
        // refreshed below.
        if (networkCallback == null) {
            retryOverWifi = false;
            retryNewSettings = false;

            activeNetwork = connectivityManager.getActiveNetwork();
            AccountPreferences accountPreferences = App.getAccountPreferences();

            // Wifi is chosen only when the preference is explicitly true and the active network is
            // wifi and connected or connecting; no request is made, so stop() has nothing to
            // release.
            if ((activeNetwork != null) && (accountPreferences.isMmsOverWifi() != null) && accountPreferences.isMmsOverWifi()) {
                NetworkInfo activeInfo = connectivityManager.getNetworkInfo(activeNetwork);
                boolean activeIsWifi = (activeInfo != null) && (activeInfo.getType() == ConnectivityManager.TYPE_WIFI) && activeInfo.isConnectedOrConnecting();
                if (logger.isDebugEnabled()) {
                    logger.debug("start mms connectivity - over wifi: " + activeIsWifi);
                }
                if (activeIsWifi) {
                    useWifi = true;
                    networkInfo = activeInfo;
                    return networkInfo;
                }
            }

            useWifi = false;

            if (logger.isDebugEnabled()) {
                logger.debug("start mms connectivity");
            }

            final Thread currentThread = Thread.currentThread();

            // Asks for a cellular network with the MMS capability rather than the default network.
            NetworkRequest networkRequest = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_MMS).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).build();

            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    // Runs on a callback thread; the field is picked up by the polling loop in
                    // start().
                    TransactionConnectivityHandler.this.network = network;

                    // wake the waiting thread from its sleep
                    currentThread.interrupt();
                }
            };

            connectivityManager.requestNetwork(networkRequest, networkCallback);
            // Polls once per second for up to about 24 s; the interrupt from onAvailable cuts a
            // sleep short and the empty catch absorbs it, so the loop re-checks at once.
            long endTimeMs = System.currentTimeMillis() + 24000L;

            do {
                try {
                    Thread.sleep(1000L);
                } catch (Exception e) {
                }

                networkInfo = getNetworkInfo();
            } while (((networkInfo == null) || (networkInfo.getState() != NetworkInfo.State.CONNECTED)) && (endTimeMs > System.currentTimeMillis()));

            if (logger.isDebugEnabled()) {
                logger.debug("finished waiting for mms connectivity - state: " + ((networkInfo != null) ? networkInfo.getState() : "null"));
            }

            // On timeout this may be null or not yet connected; the callback stays registered
            // until stop().
            return networkInfo;
        }

        networkInfo = getNetworkInfo();
        return networkInfo;
    }

    /**
     * Unbinds the process before unregistering so later traffic is not pinned to the released
     * network; does nothing when no request is active, as on the wifi path.
     */
    public void stop() {

        if (networkCallback != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("stop mms connectivity");
            }
            connectivityManager.bindProcessToNetwork(null);
            connectivityManager.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
            network = null;
        }
    }
}
