/*
 * Shows a subscription offer screen in a two-page ViewFlipper: a top page explaining why a
 * subscription is needed (runout, promo or a highlighted feature), and a page listing features in
 * a chosen order. Products and purchase history are loaded asynchronously through
 * SubscriptionUtil. updateSubscriptionOptions then picks the cheapest product per month and shows
 * its price and any trial. Buying either inserts a fake subscription or starts a billing purchase;
 * a local broadcast reports the outcome and switches to the confirmation view. Each outcome is
 * stored in logEventId, which onDestroy reports through logSubscription.
 */
package com.zenmevia.android.lib.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;
import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.util.SubscriptionUtil;
import com.zenmevia.api.domain.config.ConfigProduct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Listens to its own buttons; the error action and "later" buttons share the cancel path in
 * onClick.
 */
public class SubscriptionFragment extends Fragment implements OnClickListener
{
    /**
     * Maps a highlightFeatureId to a position in the eight-entry parallel arrays below. For
     * example, id 2 gives position 0 and id 1 gives position 3.
     */
    private static final int[] FEATURE_INDEX = new int[] { -1, 3, 0, 4, 6, 1, 5, 7, 2 };
    /**
     * Parallel to REQUIRED_IMAGE_IDS, REQUIRED_FEATURE_HEADER_STRING_IDS and
     * REQUIRED_FEATURE_INFO_STRING_IDS: one position describes one feature across all four arrays.
     */
    private static final int[] FEATURE_VIEW_IDS = new int[] { R.layout.subscription_feature_3_view, R.layout.subscription_feature_6_view,
            R.layout.subscription_feature_9_view, R.layout.subscription_feature_2_view, R.layout.subscription_feature_4_view,
            R.layout.subscription_feature_7_view, R.layout.subscription_feature_5_view, R.layout.subscription_feature_8_view };
    private static final int[] REQUIRED_IMAGE_IDS = { R.drawable.subscription_feature_required_backup, R.drawable.subscription_feature_required_schedule,
            R.drawable.subscription_feature_noad_white, R.drawable.subscription_feature_required_mirror, R.drawable.subscription_feature_required_integration,
            R.drawable.export, R.drawable.subscription_feature_required_history, R.drawable.support };
    private static final int[] REQUIRED_FEATURE_HEADER_STRING_IDS = { R.string.subscription_required_feature_3_header_text,
            R.string.subscription_required_feature_6_header_text, R.string.subscription_feature_9_header_text,
            R.string.subscription_required_feature_2_header_text, R.string.subscription_required_feature_4_header_text,
            R.string.subscription_required_feature_7_header_text, R.string.subscription_required_feature_5_header_text,
            R.string.subscription_required_feature_8_header_text };
    private static final int[] REQUIRED_FEATURE_INFO_STRING_IDS = { R.string.subscription_required_feature_3_info_text,
            R.string.subscription_required_feature_6_info_text, R.string.subscription_feature_9_info_text,
            R.string.subscription_required_feature_2_info_text, R.string.subscription_required_feature_4_info_text,
            R.string.subscription_required_feature_7_info_text, R.string.subscription_required_feature_5_info_text,
            R.string.subscription_required_feature_8_info_text };
    /**
     * Indexed by promoId, which onCreateView range-checks against REQUIRED_PROMO_HEADER_STRING_IDS
     * rather than this array.
     */
    private static final int[] REQUIRED_PROMO_IMAGE_IDS = { R.drawable.subscription_feature_required_promo_backup,
            R.drawable.subscription_feature_required_promo_remotecall };
    private static final int[] REQUIRED_PROMO_HEADER_STRING_IDS = { R.string.subscription_required_promo_1_header_text };
    private static final int[] REQUIRED_PROMO_INFO_STRING_IDS = { R.string.subscription_required_promo_1_info_text };
    /**
     * Indexed by runoutId, so runoutId must be 0 or 1 for the runout page to be used; other values
     * fall through to the promo and feature checks.
     */
    private static final int[] REQUIRED_RUNOUT_HEADER_STRING_IDS = { R.string.subscription_runout_pre_header_text, R.string.subscription_runout_post_header_text };
    private static final int[] REQUIRED_RUNOUT_INFO_STRING_IDS = { R.string.subscription_runout_pre_info_text, R.string.subscription_runout_post_info_text };

    /**
     * All three ids default to -1, which selects none of the top-page variants.
     */
    private int highlightFeatureId = -1;
    private int promoId = -1;
    private int runoutId = -1;
    /**
     * Layout ids of the feature views in display order, built in onCreate and inflated in
     * onCreateView.
     */
    private ArrayList<Integer> orderedfeatureViewIds;
    private ViewFlipper viewFlipper;
    private ProgressBar progressBar;
    private View errorWrapperView;
    private TextView errorTextView;
    private View productsWrapperView;
    private TextView productsInfoTextView;
    private TextView productsTrialTextView;
    private TextView productsPriceTextView;
    private TextView productsTermsTextView;
    private View confirmationWrapperView;
    /**
     * Filled by the product callback; sorted in place by price per month so that index 0 is the
     * offer shown.
     */
    private List<SkuDetails> inAppSubscriptionProducts;
    private List<PurchaseHistoryRecord> inAppPurchaseHistory;
    /**
     * Set once the product query has answered, even with an empty list, so that
     * updateSubscriptionOptions can tell "still loading" from "nothing available".
     */
    private boolean inAppProductsLoaded;
    private PurchaseReceiver purchaseReceiver;
    /**
     * Null unless supplied through newInstance; logSubscription does nothing while it is null.
     */
    private String logSource;
    /**
     * Outcome reported on destroy: stays 0 until set. onClick sets 1 on cancel and 3 on a fake
     * buy; the billing response and purchase broadcast set 2 to 6.
     */
    private int logEventId = 0;

    public SubscriptionFragment()
    {
    }

    /**
     * Creates the offer without a highlighted feature, promo or runout, so the flipper opens
     * directly on its second page.
     */
    public static SubscriptionFragment newInstance(String logSource)
    {
        SubscriptionFragment fragment = new SubscriptionFragment();

        Bundle args = new Bundle();
        args.putString("log_source", logSource);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Passes the three selectors in the arguments bundle so they survive recreation; onCreate
     * reads them back with -1 as default.
     */
    public static SubscriptionFragment newInstance(int highlightFeatureId, int promoId, int runoutId, String logSource)
    {
        SubscriptionFragment fragment = new SubscriptionFragment();

        Bundle args = new Bundle();
        args.putInt("highlight_feature_id", highlightFeatureId);
        args.putInt("promo_id", promoId);
        args.putInt("runout_id", runoutId);
        args.putString("log_source", logSource);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null)
        {
            // The -1 defaults keep missing keys equivalent to "not requested".
            highlightFeatureId = bundle.getInt("highlight_feature_id", -1);
            promoId = bundle.getInt("promo_id", -1);
            runoutId = bundle.getInt("runout_id", -1);
            logSource = bundle.getString("log_source");
        }

        orderedfeatureViewIds = new ArrayList<>();

        // Puts the highlighted feature's view first. For example, highlightFeatureId 1 maps
        // through FEATURE_INDEX to position 3, so subscription_feature_2_view leads the list.
        if ((highlightFeatureId >= 0) && (highlightFeatureId < FEATURE_INDEX.length))
        {
            orderedfeatureViewIds.add(FEATURE_VIEW_IDS[FEATURE_INDEX[highlightFeatureId]]);
        }

        // Appends the remaining feature views in array order; the contains check keeps the
        // highlighted one from appearing twice.
        for (int id : FEATURE_VIEW_IDS)
        {
            if (!orderedfeatureViewIds.contains(id))
            {
                orderedfeatureViewIds.add(id);
            }
        }

        // register a receiver for subscription purchases
        purchaseReceiver = new PurchaseReceiver();
        // Registered on the application context for the fragment's whole lifetime (onCreate to
        // onDestroy), not just while its view exists.
        LocalBroadcastManager.getInstance(App.getContext()).registerReceiver(purchaseReceiver, new IntentFilter("ACTION_SUBSCRIPTION_PURCHASED"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Every view lookup below runs only when inflation returns a view; otherwise the fragment
        // returns null and never loads products.
        View view = inflater.inflate(R.layout.subscription_fragment, container, false);
        if (view != null)
        {
            // Inflates each feature layout into the wrapper without attaching, then adds it, so
            // the views keep the order built in onCreate.
            ViewGroup featureWrapper = (ViewGroup) view.findViewById(R.id.feature_wrapper);
            for (Integer viewId : orderedfeatureViewIds)
            {
                View featureView = inflater.inflate(viewId, featureWrapper, false);
                if (featureView != null)
                {
                    featureWrapper.addView(featureView);
                }
            }

            // Child 0 of the flipper is the top "required" page and child 1 the feature list; the
            // branches below either fill child 0 or skip past it.
            viewFlipper = (ViewFlipper) view.findViewById(R.id.flipper);

            // Runout takes precedence over promo, and promo over a highlighted feature, when
            // several selectors are set.
            if ((runoutId >= 0) && (runoutId < REQUIRED_RUNOUT_HEADER_STRING_IDS.length))
            {
                ImageView requiredImageView = (ImageView) view.findViewById(R.id.required_image);
                requiredImageView.setImageResource(R.drawable.subscription_runout);
                TextView requiredHeaderTextView = (TextView) view.findViewById(R.id.required_header);
                // INVISIBLE rather than GONE keeps the header's space in the layout while hiding
                // it on the runout page.
                requiredHeaderTextView.setVisibility(View.INVISIBLE);
                TextView requiredFeatureHeaderTextView = (TextView) view.findViewById(R.id.required_feature_header);
                requiredFeatureHeaderTextView.setText(getString(REQUIRED_RUNOUT_HEADER_STRING_IDS[runoutId]));
                TextView requiredFeatureInfoTextView = (TextView) view.findViewById(R.id.required_feature_info);
                requiredFeatureInfoTextView.setText(getString(REQUIRED_RUNOUT_INFO_STRING_IDS[runoutId]));

                TextView featuresTextView = (TextView) view.findViewById(R.id.features);
                // Underlined so the text reads as a link; tapping it slides forward to the feature
                // list.
                featuresTextView.setPaintFlags(featuresTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                featuresTextView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        viewFlipper.setInAnimation(getActivity(), R.anim.slide_in_left);
                        viewFlipper.setOutAnimation(getActivity(), R.anim.slide_out_right);
                        viewFlipper.showNext();
                    }
                });
            }
            else if ((promoId >= 0) && (promoId < REQUIRED_PROMO_HEADER_STRING_IDS.length))
            {
                // Unlike the runout page, the promo page keeps the generic header visible and sets
                // it to the promo header text.
                ImageView requiredImageView = (ImageView) view.findViewById(R.id.required_image);
                requiredImageView.setImageResource(REQUIRED_PROMO_IMAGE_IDS[promoId]);
                TextView requiredHeaderTextView = (TextView) view.findViewById(R.id.required_header);
                requiredHeaderTextView.setText(getString(R.string.subscription_required_promo_header_text));
                TextView requiredFeatureHeaderTextView = (TextView) view.findViewById(R.id.required_feature_header);
                requiredFeatureHeaderTextView.setText(getString(REQUIRED_PROMO_HEADER_STRING_IDS[promoId]));
                TextView requiredFeatureInfoTextView = (TextView) view.findViewById(R.id.required_feature_info);
                requiredFeatureInfoTextView.setText(getString(REQUIRED_PROMO_INFO_STRING_IDS[promoId]));

                TextView featuresTextView = (TextView) view.findViewById(R.id.features);
                featuresTextView.setPaintFlags(featuresTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                featuresTextView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        viewFlipper.setInAnimation(getActivity(), R.anim.slide_in_left);
                        viewFlipper.setOutAnimation(getActivity(), R.anim.slide_out_right);
                        viewFlipper.showNext();
                    }
                });
            }
            else if (highlightFeatureId >= 0)
            {
                // Ids in range here are looked up through FEATURE_INDEX, so the image, header and
                // info come from the same position as the feature view moved first in onCreate.
                if (highlightFeatureId < REQUIRED_FEATURE_HEADER_STRING_IDS.length)
                {
                    int index = FEATURE_INDEX[highlightFeatureId];
                    ImageView requiredImageView = (ImageView) view.findViewById(R.id.required_image);
                    requiredImageView.setImageResource(REQUIRED_IMAGE_IDS[index]);
                    TextView requiredFeatureHeaderTextView = (TextView) view.findViewById(R.id.required_feature_header);
                    requiredFeatureHeaderTextView.setText(getString(REQUIRED_FEATURE_HEADER_STRING_IDS[index]));
                    TextView requiredFeatureInfoTextView = (TextView) view.findViewById(R.id.required_feature_info);
                    requiredFeatureInfoTextView.setText(getString(REQUIRED_FEATURE_INFO_STRING_IDS[index]));

                    TextView featuresTextView = (TextView) view.findViewById(R.id.features);
                    featuresTextView.setPaintFlags(featuresTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    featuresTextView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            viewFlipper.setInAnimation(getActivity(), R.anim.slide_in_left);
                            viewFlipper.setOutAnimation(getActivity(), R.anim.slide_out_right);
                            viewFlipper.showNext();
                        }
                    });
                }
                else
                {
                    // A highlightFeatureId beyond the header array has no top page, so the list is
                    // shown directly.
                    viewFlipper.showNext();
                }
            }
            else
            {
                // With no selector set, the top page is skipped and the feature list is shown
                // first.
                viewFlipper.showNext();
            }

            progressBar = (ProgressBar) view.findViewById(R.id.progress);

            errorWrapperView = view.findViewById(R.id.error_wrapper);
            // The error and product areas start hidden; updateSubscriptionOptions reveals one of
            // them once loading has finished.
            errorWrapperView.setVisibility(View.GONE);
            errorTextView = (TextView) view.findViewById(R.id.error);
            Button errorActionButton = (Button) view.findViewById(R.id.error_action);
            if (errorActionButton != null)
            {
                errorActionButton.setOnClickListener(this);
            }

            productsWrapperView = view.findViewById(R.id.products_wrapper);
            productsWrapperView.setVisibility(View.INVISIBLE);
            productsInfoTextView = (TextView) view.findViewById(R.id.products_info);
            productsTrialTextView = (TextView) view.findViewById(R.id.products_trial);
            productsPriceTextView = (TextView) view.findViewById(R.id.products_price);
            productsTermsTextView = (TextView) view.findViewById(R.id.products_terms);
            Button productsLaterButton = (Button) view.findViewById(R.id.products_later);
            if (productsLaterButton != null)
            {
                productsLaterButton.setOnClickListener(this);
            }
            Button productsBuyButton = (Button) view.findViewById(R.id.products_buy);
            if (productsBuyButton != null)
            {
                productsBuyButton.setOnClickListener(this);
            }

            confirmationWrapperView = view.findViewById(R.id.confirmation_wrapper);
            Button confirmationActionButton = (Button) view.findViewById(R.id.confirmation_action);
            if (confirmationActionButton != null)
            {
                confirmationActionButton.setOnClickListener(this);
            }

            // Starts the asynchronous query here, after all views are bound, because its callback
            // writes into those views.
            loadInAppProducts();
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Covers the case where products were already loaded before the activity existed;
        // updateSubscriptionOptions returns early without an activity, so the callback alone may
        // not be enough.
        updateSubscriptionOptions();
    }

    @Override
    public void onDestroy()
    {
        // Unregisters before logging so no purchase broadcast can change logEventId after the
        // outcome has been reported.
        if (purchaseReceiver != null)
        {
            LocalBroadcastManager.getInstance(App.getContext()).unregisterReceiver(purchaseReceiver);
        }

        logSubscription();

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    @Override
    public void onClick(View v)
    {
        // Reads the SKU stored in the price view's tag; it stays null until a product has been
        // shown, so buying before then does nothing.
        if (v.getId() == R.id.products_buy)
        {
            String inAppProductId = getSelectedInAppProductId();

            if (inAppProductId != null)
            {
                // A resource flag chooses between recording a fake subscription and finishing at
                // once, or starting a real billing flow whose result arrives later through
                // PurchaseReceiver.
                if (getResources().getBoolean(R.bool.subscription_fake_buy))
                {
                    SubscriptionUtil.getInstance().insertFakeSubscription(inAppProductId);
                    logEventId = 3;
                    finish(Activity.RESULT_OK);
                }
                else
                {
                    SkuDetails selectedProduct = null;
                    // There is no break, so if several products shared the SKU the last match
                    // would be used.
                    for (SkuDetails product : inAppSubscriptionProducts)
                    {
                        if (product.getSku().equals(inAppProductId))
                        {
                            selectedProduct = product;
                        }
                    }

                    if (selectedProduct != null)
                    {
                        SubscriptionUtil.getInstance().purchaseInAppSubscription(getActivity(), selectedProduct);
                    }
                }
            }
        }
        else if (v.getId() == R.id.confirmation_action)
        {
            finish(Activity.RESULT_OK);
        }
        else
        {
            // Raises logEventId to 1 only from 0, so a value already set from a billing response
            // (2 to 6) is kept when the user leaves.
            if (logEventId < 1)
            {
                logEventId = 1;
            }
            finish(Activity.RESULT_CANCELED);
        }
    }

    /**
     * Does nothing when the fragment is detached and has no activity.
     */
    private void finish(int result)
    {
        Activity activity = getActivity();
        if (activity != null)
        {
            activity.setResult(result);
            activity.finish();
        }
    }

    /**
     * Returns false whenever it has handled back itself, and true only when there is no activity,
     * leaving the default handling to the caller.
     */
    public boolean allowBackPressed()
    {
        // From the feature list, back slides to the top page, but only when a feature was
        // highlighted; the runout and promo pages do not get this step back.
        if ((highlightFeatureId >= 0) && (viewFlipper != null) && (viewFlipper.getDisplayedChild() == 1))
        {
            viewFlipper.setInAnimation(getActivity(), R.anim.slide_in_right);
            viewFlipper.setOutAnimation(getActivity(), R.anim.slide_out_left);
            viewFlipper.showPrevious();

            return false;
        }

        Activity activity = getActivity();
        if (activity != null)
        {
            // Reports success to the caller only when a purchase was recorded (logEventId 3); any
            // other state finishes as cancelled.
            activity.setResult((logEventId == 3) ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
            activity.finish();
            return false;
        }

        return true;
    }

    /**
     * Swaps the offer area for the confirmation area; the confirmation button then finishes with
     * RESULT_OK through onClick.
     */
    private void showConfirmation()
    {
         productsWrapperView.setVisibility(View.INVISIBLE);
         confirmationWrapperView.setVisibility(View.VISIBLE);
    }

    /**
     * Converts SubscriptionUtil's last purchase response code into a logEventId value:
     * SERVICE_DISCONNECTED 4, BILLING_UNAVAILABLE 5, any other code 2.
     */
    private int getLogEventIdFromLastBillingResponseCode()
    {
        switch (SubscriptionUtil.getInstance().getLastPurchaseResponseCode())
        {
            case BillingResponseCode.SERVICE_DISCONNECTED:
                return 4;
            case BillingResponseCode.OK:
                // An OK response with no products gives 6; an OK response with products gives 3,
                // the same value a completed purchase uses.
                if ((inAppSubscriptionProducts == null) || inAppSubscriptionProducts.isEmpty())
                {
                    return 6;
                }
                return 3;
            case BillingResponseCode.BILLING_UNAVAILABLE:
                return 5;
            default:
                return 2;
        }
    }

    /**
     * Only BILLING_UNAVAILABLE gets its own message; every other code uses the generic text with
     * the numeric code inserted.
     */
    private String getErrorFromLastBillingResponseCode()
    {
        int responseCode = SubscriptionUtil.getInstance().getLastPurchaseResponseCode();
        switch (responseCode)
        {
            case BillingResponseCode.BILLING_UNAVAILABLE:
                return getString(R.string.subscription_error_billing_unavailable_text);
            default:
                return getString(R.string.subscription_error_generic_text, responseCode);
        }
    }

    /**
     * Called both from onActivityCreated and from the history callback; whichever call happens
     * after products have arrived fills the views.
     */
    private void updateSubscriptionOptions()
    {
        // Returns early while detached, because getString and the view updates below need an
        // attached fragment.
        if (getActivity() == null)
        {
            return;
        }

        if ((inAppSubscriptionProducts != null) && !inAppSubscriptionProducts.isEmpty())
        {
            // Orders products by price per month: for example, a yearly product at 60,000,000
            // micros is 5,000,000 per month and sorts before a monthly product at 6,000,000. A
            // period other than P1M or P1Y throws out of the sort.
            Collections.sort(inAppSubscriptionProducts, (o1, o2) -> {
                double pricePerMonth1 = (double) o1.getPriceAmountMicros() / (double) getSubscriptionPeriodLength(o1);
                double pricePerMonth2 = (double) o2.getPriceAmountMicros() / (double) getSubscriptionPeriodLength(o2);
                return Double.compare(pricePerMonth1, pricePerMonth2);
            });

            // After sorting, the first product is the cheapest per month, and it is the only one
            // offered.
            SkuDetails bestDeal = inAppSubscriptionProducts.get(0);
            int subscriptionPeriod = getSubscriptionPeriodLength(bestDeal);
            // the trial is offered only if this product was never purchased before
            boolean showTrial = true;

            // A missing history keeps showTrial true. Only the first SKU of each history record is
            // compared against the best deal.
            if (inAppPurchaseHistory != null)
            {
                for (PurchaseHistoryRecord purchaseHistoryRecord : inAppPurchaseHistory)
                {
                    if (bestDeal.getSku().equals(purchaseHistoryRecord.getSkus().get(0)))
                    {
                        showTrial = false;
                    }
                }
            }

            // Empty unless a trial is offered, so the price strings get a trailing trial phrase
            // only when it applies.
            String trial = "";
            if (showTrial)
            {
                trial = " " + getString(R.string.subscription_price_trial_text);
                productsInfoTextView.setText(R.string.subscription_info_tiral_text);
            }

            // The trial and terms texts are shown or hidden together, based on the same history
            // check.
            productsTrialTextView.setVisibility(showTrial ? View.VISIBLE : View.GONE);
            productsTermsTextView.setVisibility(showTrial ? View.VISIBLE : View.GONE);
            // Only monthly and yearly periods reach this point, since getSubscriptionPeriodLength
            // throws for any other.
            if (subscriptionPeriod == 1)
            {
                productsPriceTextView.setText(getString(R.string.subscription_price_monthly_text, bestDeal.getPrice(), trial));
            }
            else if (subscriptionPeriod == 12)
            {
                productsPriceTextView.setText(getString(R.string.subscription_price_yearly_text, bestDeal.getPrice(), trial));
            }
            // The tag carries the chosen SKU to onClick and getSelectedProductId; it is the only
            // record of which product was offered.
            productsPriceTextView.setTag(bestDeal.getSku());

            // Switches from the progress bar to the products only on the first successful pass;
            // later calls refresh the texts without toggling visibility.
            if (progressBar.getVisibility() == View.VISIBLE)
            {
                progressBar.setVisibility(View.INVISIBLE);
                productsWrapperView.setVisibility(View.VISIBLE);
            }
        }
        else if (inAppProductsLoaded)
        {
            // Reached once loading has finished with a null or empty product list, so the error
            // text comes from the last billing response.
            logEventId = getLogEventIdFromLastBillingResponseCode();
            errorTextView.setText(getErrorFromLastBillingResponseCode());

            // As with the products area, the error area is revealed only while the progress bar is
            // still showing.
            if (progressBar.getVisibility() == View.VISIBLE)
            {
                progressBar.setVisibility(View.INVISIBLE);
                errorWrapperView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Chains two asynchronous queries: purchase history is requested only after products have
     * arrived, and the views update only after both.
     */
    private void loadInAppProducts()
    {
        SubscriptionUtil.getInstance().getInAppSubscriptionProducts(skuDetailsList -> {
            inAppSubscriptionProducts = skuDetailsList;
            // Set before the history query, so an updateSubscriptionOptions call in between with
            // an empty list already shows the error.
            inAppProductsLoaded = true;
            SubscriptionUtil.getInstance().getInAppPurchaseHistory(purchaseHistoryRecords -> {
                inAppPurchaseHistory = purchaseHistoryRecords;
                updateSubscriptionOptions();
            });
        });
    }

    /**
     * Converts an ISO 8601 period to months: P1Y gives 12 and P1M gives 1.
     */
    private static int getSubscriptionPeriodLength(SkuDetails skuDetails)
    {
        if ("P1Y".equals(skuDetails.getSubscriptionPeriod()))
        {
            return 12;
        }
        if ("P1M".equals(skuDetails.getSubscriptionPeriod()))
        {
            return 1;
        }

        // Any other period, including a null one, ends here; callers do not catch this exception.
        throw new UnsupportedOperationException("subscription period not supported: " + skuDetails.getSubscriptionPeriod());
    }

    /**
     * Returns the SKU stored as the price view's tag by updateSubscriptionOptions, or null if no
     * product has been shown.
     */
    private String getSelectedInAppProductId()
    {
        return (String) productsPriceTextView.getTag();
    }

    /**
     * Maps the offered SKU to its configured product id through SubscriptionUtil.
     */
    private int getSelectedProductId()
    {
        String inAppProductId = getSelectedInAppProductId();
        if (inAppProductId != null)
        {
            ConfigProduct product = SubscriptionUtil.getInstance().getProductFromInAppProductId(inAppProductId);
            if (product != null)
            {
                return product.getId();
            }
        }

        // 0 stands for "no product" both before products load and when the SKU has no configured
        // product.
        return 0;
    }

    /**
     * Runs once from onDestroy, so it reports the final logEventId after every click and
     * broadcast.
     */
    private void logSubscription()
    {
        if (logSource != null)
        {
            // The constant 3 is passed unchanged with every call from this fragment.
            SubscriptionUtil.getInstance().logSubscription(getSelectedProductId(), 3, logSource, logEventId);
        }
    }

    /**
     * Inner class so it can write logEventId and switch the fragment's views when a purchase
     * result is broadcast.
     */
    private class PurchaseReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A missing purchase_state extra reads as 0 and counts as not purchased; only the
            // value 1 counts as purchased.
            boolean purchased = (intent.getIntExtra("purchase_state", 0) == 1);
            // A failed or pending result takes its logEventId from the last billing response, and
            // the offer stays on screen.
            logEventId = purchased ? 3 : getLogEventIdFromLastBillingResponseCode();

            if (purchased)
            {
                showConfirmation();
            }
        }
    }
}
