/*
 * Keeps the device's stored subscription record in AccountPreferences in step with a server
 * subscription endpoint and Google Play Billing. A single lazily created instance owns one
 * BillingClient, and each billing query goes through waitForBillingService, which reconnects when
 * no client is held and reports readiness to a ReadyListener. Purchases from Play flow into
 * handleInAppPurchaseSubscriptionResult, which acknowledges them, stores a provisional record,
 * activates it on the server and then reloads the server's record. getSubscription and
 * updateSubscription refresh the stored record from the server on background threads, falling back
 * to Play's owned purchases when the status is 3. Runout and upgrade notifications are raised from
 * that data, and billingResponseCode is shared state that each billing call overwrites.
 */
package com.zenmevia.android.lib.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.android.lib.activity.SubscriptionActivity;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.messaging.MessageNotification;
import com.zenmevia.android.lib.net.api.UserSubscriptionEndpoint;
import com.zenmevia.api.domain.config.ConfigProduct;
import com.zenmevia.api.domain.userSubscription.UserSubscriptionDeactivateResponse;
import com.zenmevia.api.domain.userSubscription.UserSubscriptionGetResponse;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public final class SubscriptionUtil {

    private static Logger logger = Logger.getLogger(SubscriptionUtil.class);

    /**
     * Holds the single instance, created on the first getInstance call and never replaced
     * afterwards.
     */
    private static SubscriptionUtil instance = null;

    /**
     * Assigned only when billing setup finishes and cleared when the service disconnects, so null
     * tells waitForBillingService to connect again; readiness is still checked separately through
     * isReady.
     */
    private BillingClient billingClient = null;
    /**
     * Time in milliseconds of the last connection attempt; it starts at 0, so the first
     * waitForBillingService call goes through connectBillingService, and later reconnects are held
     * off until 5 seconds after an attempt.
     */
    private long connectingBillingService;
    /**
     * Last response code from any billing call, reset to -1 when a connection starts;
     * getLastPurchaseResponseCode returns it, so each new call overwrites the previous result.
     */
    private int billingResponseCode;

    /**
     * Read once from the subscription_enabled resource; when false, connectBillingService reports
     * not ready and updateSubscription does nothing.
     */
    private boolean subscriptionEnabled;

    /**
     * Receives true when the server accepted the deactivation, or when a later re-read shows
     * status 2.
     */
    public static interface DeactivateSubscriptionCallback {
        public void onCallback(boolean success);
    }

    /**
     * Receives the stored product id, period end and status after getSubscription's refresh, on
     * the thread that called getSubscription.
     */
    public static interface GetSubscriptionCallback {
        public void onCallback(int subscriptionProductId, Date subscriptionPeriodEnd, int subscriptionStatus);
    }

    /**
     * Told whether the billing client is connected and ready; each billing query is chained behind
     * waitForBillingService through this listener.
     */
    public static interface ReadyListener {
        public void onReady(boolean success);
    }

    /**
     * Gets the product details, or null when billing is not ready or the query fails.
     */
    public static interface InAppSubscriptionProductsListener {
        public void onResponse(List<SkuDetails> products);
    }

    /**
     * Gets the purchase history records, or null when billing is not ready or the query fails.
     */
    public static interface InAppPurchaseHistoryListener {
        public void onResponse(List<PurchaseHistoryRecord> purchases);
    }

    /**
     * App's context must be available here, since the flag is read from its resources.
     */
    private SubscriptionUtil() {
        subscriptionEnabled = App.getContext().getResources().getBoolean(R.bool.subscription_enabled);
    }

    /**
     * Acknowledges a purchase token with Play only when billing is ready; the response is logged
     * without checking its code.
     */
    private void acknowledgePurchase(final String purchaseToken) {
        waitForBillingService(
            new ReadyListener() {
                @Override
                public void onReady(boolean success) {
                    if (success) {
                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchaseToken)
                                .build();

                        billingClient.acknowledgePurchase(
                            acknowledgePurchaseParams,
                            new AcknowledgePurchaseResponseListener() {
                                @Override
                                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("acknowledged purchase - purchaseToken: " + purchaseToken);
                                    }
                                }
                            }
                        );
                    }
                }
            }
        );
    }

    /**
     * Raises the runout notification only when the stored record has product 0 or a product id of
     * 65532 or more, status 0, a period end over 36 hours old (1000*60*60*36 = 129,600,000 ms),
     * and no active block.
     */
    private void checkSubscriptionRunout() {
        AccountPreferences accountPreferences = App.getAccountPreferences();

        final long now = System.currentTimeMillis();
        if ((accountPreferences.getSubscriptionProductId() == 0 || accountPreferences.getSubscriptionProductId() >= 65532)
                && accountPreferences.getSubscriptionStatus() == 0
                && accountPreferences.getSubscriptionPeriodEnd() < now - 1000l * 60l * 60l * 36l
                && accountPreferences.getSubscriptionRunoutBlockedUntil() < now) {

            MessageNotification.showSubscriptionRunoutNotification(App.getContext(), true);

            accountPreferences.setSubscriptionRunout(true);
            // Blocks a repeat for 36 hours: with now = T, the next notification is possible only
            // after T + 129,600,000 ms.
            accountPreferences.setSubscriptionRunoutBlockedUntil(now + 1000l * 60l * 60l * 36l);
        }
    }

    /**
     * Builds a new client whose purchase updates go to handleInAppPurchaseSubscriptionResult and
     * starts its connection; readyListener is told the result when setup finishes, or false at
     * once when subscriptions are disabled.
     */
    private void connectBillingService(final ReadyListener readyListener) {
        if (!subscriptionEnabled) {
            readyListener.onReady(false);
            return;
        }

        // Reset so getLastPurchaseResponseCode does not report a code from an earlier client.
        billingResponseCode = -1;
        final BillingClient billingClient =
            BillingClient.newBuilder(App.getContext())
                .enablePendingPurchases()
                .setListener(
                    new PurchasesUpdatedListener() {
                        @Override
                        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                            handleInAppPurchaseSubscriptionResult(billingResult, purchases);
                        }
                    }
                )
                .build();

        billingClient.startConnection(
            new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    logger.info("finished billing setup - " + billingResult.getResponseCode());

                    // The field is set only after setup finishes, so waitForBillingService sees
                    // null until then; onReady gets isReady rather than the response code.
                    SubscriptionUtil.this.billingClient = billingClient;
                    readyListener.onReady(billingClient.isReady());
                }
                @Override
                public void onBillingServiceDisconnected() {
                    // Clearing the field makes the next waitForBillingService start a fresh
                    // connection once the 5-second hold has passed.
                    SubscriptionUtil.this.billingClient = null;
                }
            }
        );

        // Stamped after the connection starts so waitForBillingService waits 5 seconds before
        // trying again.
        connectingBillingService = System.currentTimeMillis();
    }

    /**
     * The Play product id is the product's code; getInAppSubscriptionProducts skips products whose
     * code is null.
     */
    private String getInAppProductIdFromProduct(ConfigProduct product) {
        return product.getCode();
    }

    /**
     * Creates the instance on first use; the constructor reads a resource, so App must be set up
     * first.
     */
    public static SubscriptionUtil getInstance() {
        if (instance == null) {
            instance = new SubscriptionUtil();
        }

        return instance;
    }

    /**
     * Handles purchase results from Play: the code is stored, then each purchase is acknowledged,
     * recorded and activated, and a broadcast goes out for each one.
     */
    private void handleInAppPurchaseSubscriptionResult(BillingResult billingResult, final List<Purchase> purchases) {
        billingResponseCode = billingResult.getResponseCode();
        if (billingResponseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                // Only the first SKU of each purchase is used for the product lookup.
                String productId = purchase.getSkus().get(0);
                int purchaseState = purchase.getPurchaseState();
                final String purchaseToken = purchase.getPurchaseToken();

                if (logger.isDebugEnabled()) {
                    logger.debug("check purchase data - productId: " + productId + ", state: " + purchaseState);
                }

                if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                    if (!purchase.isAcknowledged()) {
                        // Acknowledgement runs asynchronously and does not hold up the local
                        // record or server activation below.
                        acknowledgePurchase(purchaseToken);
                    }

                    final ConfigProduct product = getProductFromInAppProductId(productId);
                    if (product != null) {
                        // Stores a provisional record: product id, period end 0, status 1, update
                        // time 0. With period end 0 and update time 0, the next updateSubscription
                        // meets neither skip condition and calls getSubscription.
                        App.getAccountPreferences().setSubscription(
                            product.getId(),
                            0,
                            1,
                            0
                        );

                        // Server activation is a network call, so it runs on a new thread; on
                        // error code 0, updateApiSubscriptionInfo replaces the provisional record
                        // with the server's.
                        new Thread() {

                            @Override
                            public void run() {
                                if (UserSubscriptionEndpoint.activateSubscription(
                                    product.getId(),
                                    3,
                                    purchaseToken
                                ).getErrorCode() == 0) {
                                    updateApiSubscriptionInfo();
                                }
                            }
                        }.start();
                    }
                }

                // Sent for every purchase in the list whatever its state, with the state attached
                // so receivers can tell a purchased item from others.
                Intent intent = new Intent("ACTION_SUBSCRIPTION_PURCHASED");
                intent.putExtra("purchase_state", purchaseState);
                LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent);
            }
        } else {
            // Reached both for a code other than OK and for OK with a null list; the code is kept
            // in billingResponseCode either way.
            logger.warn("inapp billing failed with response code: " + billingResponseCode);
        }
    }

    /**
     * Fetches the server record and, only when its error code is 0, compares it with the stored
     * values before overwriting them. The checks must run first because setSubscription at the end
     * replaces the values they read.
     */
    private void updateApiSubscriptionInfo() {
        UserSubscriptionGetResponse getFullResponse = UserSubscriptionEndpoint.getSubscription();
        if (getFullResponse.getErrorCode() == 0) {
            long now = System.currentTimeMillis();

            AccountPreferences accountPreferences = App.getAccountPreferences();

            // Upgrade case: the server reports a product id of 65532 or more with status 0 while
            // the stored product id is still 0.
            if (getFullResponse.getProductId() >= 65532
                && getFullResponse.getStatus() == 0
                && accountPreferences.getSubscriptionProductId() == 0) {

                MessageNotification.showSubscriptionUpgradeNotification(App.getContext());
                accountPreferences.setSubscriptionUpgradePending(true);

            } else if (getFullResponse.getStatus() == 3
                    && isSubscriptionActive()
                    && accountPreferences.getSubscriptionStatus() != -1
                    && accountPreferences.getSubscriptionRunoutBlockedUntil() < now) {

                // Runout case: server status 3 while the stored status is neither 3
                // (isSubscriptionActive reads the old stored value) nor -1, and no 36-hour block
                // is active.
                MessageNotification.showSubscriptionRunoutNotification(App.getContext(), false);

                accountPreferences.setSubscriptionRunout(true);
                accountPreferences.setSubscriptionRunoutBlockedUntil(now + 1000l * 60l * 60l * 36l);
            }

            // A null period end from the server is stored as 0; the update time is set to now,
            // which lets updateSubscription skip refreshes for the next 5 minutes.
            accountPreferences.setSubscription(
                getFullResponse.getProductId(),
                getFullResponse.getPeriodEnd() != null ? getFullResponse.getPeriodEnd().getTime() : 0,
                getFullResponse.getStatus(),
                now
            );
        }
    }

    /**
     * Once billing is ready, reads Play's owned subscriptions synchronously and activates the
     * first purchased one on the server. On an activation error it stores the same provisional
     * record that handleInAppPurchaseSubscriptionResult stores.
     */
    private void updateInAppSubscriptionInfo() {
        waitForBillingService(
            new ReadyListener() {
                @Override
                public void onReady(boolean success) {
                    if (success) {
                        try {
                            // Synchronous query; any exception from it or from the loop below is
                            // logged by the catch, and nothing is stored.
                            Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                            billingResponseCode = purchasesResult.getBillingResult().getResponseCode();
                            if (logger.isDebugEnabled()) {
                                logger.debug(
                                    "check purchases - response code: " + billingResponseCode +
                                    ", purchase item list: " + purchasesResult.getPurchasesList()
                                );
                            }
                            if (billingResponseCode == BillingClient.BillingResponseCode.OK) {
                                List<Purchase> purchases = purchasesResult.getPurchasesList();
                                if (purchases != null) {
                                    for (Purchase purchase : purchases) {
                                        String productId = purchase.getSkus().get(0);
                                        long date = purchase.getPurchaseTime();
                                        int purchaseState = purchase.getPurchaseState();
                                        String purchaseToken = purchase.getPurchaseToken();

                                        if (logger.isDebugEnabled()) {
                                            logger.debug(
                                                "check purchase data - productId: " + productId +
                                                ", date: " + DateFormat.getInstance().format(new Date(date)) +
                                                ", state: " + purchaseState
                                            );
                                        }

                                        if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                                            if (!purchase.isAcknowledged()) {
                                                acknowledgePurchase(purchaseToken);
                                            }

                                            ConfigProduct product = getProductFromInAppProductId(productId);
                                            if (product != null) {
                                                // On error code 0, the server's record is reloaded;
                                                // otherwise the provisional record keeps the Play
                                                // purchase visible locally.
                                                if (UserSubscriptionEndpoint.activateSubscription(
                                                    product.getId(),
                                                    3,
                                                    purchaseToken
                                                ).getErrorCode() == 0) {
                                                    updateApiSubscriptionInfo();
                                                } else {
                                                    App.getAccountPreferences().setSubscription(
                                                        product.getId(),
                                                        0,
                                                        1,
                                                        0
                                                    );
                                                }
                                            }

                                            // only the first purchased item is handled
                                            break;
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            logger.error("failed to fetch payment status", e);
                        }
                    }
                }
            }
        );
    }

    /**
     * Connects only when no client is held and the last attempt is over 5 seconds old (5*1000 ms);
     * then, after a 5-second delay on the main thread, the listener is told the client's readiness
     * at that time. Otherwise it answers at once on the calling thread with the current readiness,
     * which is false while a connection started less than 5 seconds ago is still pending.
     */
    private void waitForBillingService(ReadyListener readyListener) {
        if (billingClient == null && System.currentTimeMillis() - connectingBillingService > 5*1000) {
            logger.info("connect to billing service");
            connectBillingService(readyListener);
            new Handler(Looper.getMainLooper()).postDelayed(
                () -> {
                    boolean success = billingClient != null && billingClient.isReady();
                    readyListener.onReady(success);
                },
                5*1000
            );
        } else {
            boolean success = billingClient != null && billingClient.isReady();
            readyListener.onReady(success);
        }
    }

    /**
     * Calls the server on a new thread and posts the outcome to a Handler created on the calling
     * thread, so the caller's thread must have a Looper.
     */
    public void deactivateSubscription(final DeactivateSubscriptionCallback callback) {
        final Handler handler = new Handler();

        new Thread() {

            @Override
            public void run() {
                final UserSubscriptionDeactivateResponse response = UserSubscriptionEndpoint.deactivateSubscription();

                handler.post(
                    new Runnable() {

                        @Override
                        public void run() {
                            // Error 0 stores status 2 locally and reports true. Error 99 reports
                            // false at once. Any other error re-reads the subscription and reports
                            // true only if the refreshed status is 2.
                            if (response.getErrorCode() == 0) {
                                App.getAccountPreferences().setSubscriptionStatus(2);
                                if (callback != null) {
                                    callback.onCallback(true);
                                }
                            } else if (response.getErrorCode() != 99) {
                                getSubscription(
                                    new GetSubscriptionCallback() {
                                        @Override
                                        public void onCallback(int subscriptionProductId, Date subscriptionPeriodEnd, int subscriptionStatus) {
                                            if (callback != null) {
                                                callback.onCallback(subscriptionStatus == 2);
                                            }
                                        }
                                    }
                                );
                            } else if (callback != null) {
                                callback.onCallback(false);
                            }
                        }

                    }
                );
            }

        }.start();
    }

    /**
     * Queries Play's subscription purchase history once billing is ready; the listener gets the
     * records on OK and null on any other code, on an exception, or when billing is not ready.
     */
    public void getInAppPurchaseHistory(final InAppPurchaseHistoryListener listener) {
        waitForBillingService(
            new ReadyListener() {
                @Override
                public void onReady(boolean success) {
                    if (success) {
                        try {
                            billingClient.queryPurchaseHistoryAsync(
                                BillingClient.SkuType.SUBS,
                                new PurchaseHistoryResponseListener() {
                                    @Override
                                    public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchases) {
                                        billingResponseCode = billingResult.getResponseCode();
                                        if (logger.isDebugEnabled()) {
                                            logger.debug("check purchase history - response code: " + billingResponseCode);
                                        }

                                        if (billingResponseCode == BillingClient.BillingResponseCode.OK) {
                                            // The list is passed on as Play returned it, which may
                                            // be null even with OK.
                                            listener.onResponse(purchases);
                                        } else {
                                            listener.onResponse(null);
                                        }
                                    }
                                }
                            );
                        } catch (Exception e) {
                            logger.error("failed to fetch sku details", e);
                            listener.onResponse(null);
                        }
                    } else {
                        listener.onResponse(null);
                    }
                }
            }
        );
    }

    /**
     * Asks Play for details of every configured subscription product that has a code; the listener
     * gets null when billing is not ready, the code is not OK, or the query throws.
     */
    public void getInAppSubscriptionProducts(final InAppSubscriptionProductsListener listener) {
        final List<String> productList = new ArrayList<>();
        // The id list is built on the calling thread before waiting, so the products configured at
        // call time are the ones queried.
        for (ConfigProduct product : I18n.getSubscriptionProducts()) {
            if (product.getCode() == null) {
                continue;
            }
            productList.add(getInAppProductIdFromProduct(product));
        }

        waitForBillingService(
            new ReadyListener() {
                @Override
                public void onReady(boolean success) {
                    if (success) {
                        try {
                            SkuDetailsParams skuDetailsParams =
                                SkuDetailsParams.newBuilder()
                                    .setType(BillingClient.SkuType.SUBS)
                                    .setSkusList(productList)
                                    .build();

                            billingClient.querySkuDetailsAsync(
                                skuDetailsParams,
                                new SkuDetailsResponseListener() {
                                    @Override
                                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                        billingResponseCode = billingResult.getResponseCode();
                                        if (logger.isDebugEnabled()) {
                                            logger.debug("check sku details - response code: " + billingResponseCode);
                                        }

                                        if (billingResponseCode == BillingClient.BillingResponseCode.OK) {
                                            if (skuDetailsList != null) {
                                                for (SkuDetails skuDetails : skuDetailsList) {
                                                    if (logger.isDebugEnabled()) {
                                                        logger.debug(
                                                            "sku detail - productId: " + skuDetails.getSku() +
                                                            ", title: " + skuDetails.getTitle() +
                                                            ", price: " + skuDetails.getPrice() +
                                                            ", trial: " + skuDetails.getFreeTrialPeriod()
                                                        );
                                                    }
                                                }
                                            }

                                            // With OK, the list is passed on even when it is null.
                                            listener.onResponse(skuDetailsList);
                                        } else {
                                            listener.onResponse(null);
                                        }
                                    }
                                }
                            );
                        } catch (Exception e) {
                            logger.error("failed to fetch sku details", e);
                            listener.onResponse(null);
                        }
                    } else {
                        listener.onResponse(null);
                    }
                }
            }
        );
    }

    /**
     * Returns the code of whichever billing call finished last, not only purchases; it is -1 right
     * after a connection starts.
     */
    public int getLastPurchaseResponseCode() {
        return billingResponseCode;
    }

    /**
     * The lookup by Play product id is left to I18n; a null result means the id matches no
     * configured product, and the purchase handlers then skip it.
     */
    public ConfigProduct getProductFromInAppProductId(String productId) {
        return I18n.getSubscriptionProduct(productId);
    }

    /**
     * Linear search over the configured products by numeric id; returns the first match, or null
     * if none matches.
     */
    public ConfigProduct getProductFromProductId(int productId) {
        for(ConfigProduct product : I18n.getSubscriptionProducts()) {
            if (product.getId() == productId) {
                return product;
            }
        }

        return null;
    }

    /**
     * Refreshes the stored record from the server on a new thread, then checks Play when the
     * status is 3, and finally posts the stored values to the callback if there is one.
     */
    public void getSubscription(final GetSubscriptionCallback callback) {
        // A Handler is created only when there is a callback; it binds to the calling thread's
        // Looper so the callback runs there.
        final Handler handler = callback != null ? new Handler() : null;

        new Thread() {

            @Override
            public void run() {
                updateApiSubscriptionInfo();

                final AccountPreferences accountPreferences = App.getAccountPreferences();
                // Status 3 after the server refresh triggers a check of Play's owned purchases,
                // which may activate a subscription bought in the store.
                if (accountPreferences.getSubscriptionStatus() == 3) {
                    updateInAppSubscriptionInfo();
                }

                // The posted runnable reads the stored values when it runs, so it reflects
                // whatever the in-app check has written by then; a period end of 0 becomes the
                // epoch Date.
                if (callback != null) {
                    handler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                callback.onCallback(
                                    accountPreferences.getSubscriptionProductId(),
                                    new Date(accountPreferences.getSubscriptionPeriodEnd()),
                                    accountPreferences.getSubscriptionStatus()
                                );
                            }
                        }
                    );
                }
            }

        }.start();
    }

    /**
     * Stores a local record for the product without any billing or server call: status 1, update
     * time now, and a period end of subscriptionLength times 5 minutes from now. A length of 12
     * gives 12 * 300,000 = 3,600,000 ms, one hour; an unknown id changes nothing.
     */
    public void insertFakeSubscription(String inAppProductId) {
        ConfigProduct product = getProductFromInAppProductId(inAppProductId);

        if (product != null) {
            App.getAccountPreferences().setSubscription(
                product.getId(),
                System.currentTimeMillis() + 1000l * 60l * 5l * product.getSubscriptionLength(),
                1,
                System.currentTimeMillis()
            );
        }
    }

    /**
     * Any stored status other than 3 counts as active, including 0 and -1.
     */
    public boolean isSubscriptionActive() {
        return App.getAccountPreferences().getSubscriptionStatus() != 3;
    }

    /**
     * Buying is allowed when subscriptions are enabled and the stored status is 3, or the status
     * is 0 with product 0 or a product id of 65532 or more; that is the same product test
     * checkSubscriptionRunout uses.
     */
    public boolean isSubscriptionBuyAllowed() {
        if (!isSubscriptionEnabled()) {
            return false;
        }

        AccountPreferences accountPreferences = App.getAccountPreferences();

        return accountPreferences.getSubscriptionStatus() == 3
                || (accountPreferences.getSubscriptionStatus() == 0
                && (accountPreferences.getSubscriptionProductId() == 0
                || accountPreferences.getSubscriptionProductId() >= 65532));
    }

    /**
     * Both the resource flag and I18n's flag must be true; isSubscriptionUndefined and
     * updateSubscription check only the resource flag.
     */
    public boolean isSubscriptionEnabled() {
        return subscriptionEnabled && I18n.isSubscriptionEnabled();
    }

    /**
     * True for a stored status of -1; updateApiSubscriptionInfo also leaves out its runout
     * notification for this status.
     */
    public boolean isSubscriptionUndefined() {
        return subscriptionEnabled && App.getAccountPreferences().getSubscriptionStatus() == -1;
    }

    /**
     * Sends the log entry on a new thread and ignores the result, so callers get no report of
     * failure.
     */
    public void logSubscription(final int productId, final int paymentMethodId, final String codeId, final int action) {
        new Thread() {

            @Override
            public void run() {
                UserSubscriptionEndpoint.logSubscription(
                    productId,
                    paymentMethodId,
                    codeId,
                    action
                );
            }

        }.start();
    }

    /**
     * Opens Play's purchase screen for the given details. The outcome comes back through the
     * PurchasesUpdatedListener set in connectBillingService, not here; only the launch response
     * code is stored. If the client is null or the launch throws, the exception is logged and
     * billingResponseCode keeps its earlier value.
     */
    public void purchaseInAppSubscription(Activity activity, SkuDetails skuDetails) {
        try {
            BillingFlowParams purchaseParams =
                BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();

            billingResponseCode = billingClient.launchBillingFlow(activity, purchaseParams).getResponseCode();
        } catch (Exception e) {
            logger.error("failed to initiate purchase", e);
        }
    }

    public void showSubscriptionPromo(Context context) {
        if (!isSubscriptionEnabled()) {
            return;
        }

        if (isSubscriptionUndefined()) {
        }
    }

    /**
     * Opens SubscriptionActivity once for a pending runout that checkSubscriptionRunout or
     * updateApiSubscriptionInfo raised.
     */
    public void showSubscriptionRunout(final Context context) {
        AccountPreferences accountPreferences = App.getAccountPreferences();
        if (accountPreferences.isSubscriptionRunout()) {
            final long now = System.currentTimeMillis();

            Intent intent = new Intent(context, SubscriptionActivity.class);
            // runout_id 1 with log_source runout-pre when the stored period end has passed,
            // otherwise 2 with runout-post.
            if (accountPreferences.getSubscriptionPeriodEnd() < now) {
                intent.putExtra("runout_id", 1);
                intent.putExtra("log_source", "runout-pre");
            } else {
                intent.putExtra("runout_id", 2);
                intent.putExtra("log_source", "runout-post");
            }

            context.startActivity(intent);

            // The flag and the notification are cleared only after the activity starts, so the
            // screen is not shown again until a new runout is raised.
            accountPreferences.setSubscriptionRunout(false);
            MessageNotification.clearSubscriptionRunoutNotification(context);
        }
    }

    /**
     * Routine refresh entry point. It skips the server when the stored status is not 3 and the
     * period has not ended, or when the record was updated within the last 5 minutes (300,000 ms);
     * then only the local runout check runs. For example, a provisional record has period end 0
     * and update time 0, so neither skip holds and getSubscription(null) refreshes it in the
     * background.
     */
    public void updateSubscription() {
        if (!subscriptionEnabled) {
            return;
        }

        long now = System.currentTimeMillis();
        AccountPreferences accountPreferences = App.getAccountPreferences();
        if ((accountPreferences.getSubscriptionStatus() != 3
                && accountPreferences.getSubscriptionPeriodEnd() >= now)
                || accountPreferences.getSubscriptionUpdated() >= now - 1000l * 60l * 5l) {
            checkSubscriptionRunout();
        } else {
            getSubscription(null);
        }
    }

}
