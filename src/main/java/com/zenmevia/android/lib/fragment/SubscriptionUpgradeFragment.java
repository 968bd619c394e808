/*
 * Shows an upgrade prompt in a ViewFlipper and ends the host activity with RESULT_OK for the buy
 * button or RESULT_CANCELED otherwise. newInstance stores a feature index in the arguments, and
 * onCreate reads it and orders the feature layouts so the highlighted one comes first.
 * onCreateView inflates those layouts and fills the highlight header, image and texts from the
 * parallel arrays at that same index. The underlined features link moves the flipper forward.
 * allowBackPressed steps back from there before it cancels. A negative index skips straight to the
 * flipper's second child and leaves the highlight texts untouched.
 */
package com.zenmevia.android.lib.fragment;

import android.app.Activity;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;

import com.zenmevia.android.lib.R;

import java.util.ArrayList;

public class SubscriptionUpgradeFragment extends Fragment implements View.OnClickListener {
    /**
     * Three feature layouts; the feature index picks at most one of them to move to the front, so
     * only indexes 1 and 2 reorder anything.
     */
    private static final int[] FEATURE_VIEW_IDS = new int[] {
            R.layout.subscription_feature_2_view, R.layout.subscription_feature_3_view,
            R.layout.subscription_feature_4_view };
    /**
     * The image and string arrays below hold four entries each and are read at the same feature
     * index, so indexes 0 to 3 have a value in all of them.
     */
    private static final int[] UPGRADE_IMAGE_IDS = new int[] {
            R.drawable.subscription_runout, R.drawable.subscription_runout,
            R.drawable.subscription_runout, R.drawable.subscription_runout};
    private static final int[] UPGRADE_HEADER_STRING_IDS = new int[] {
            R.string.subscription_upgrade_header_text, R.string.subscription_upgrade_header_text,
            R.string.subscription_upgrade_header_3_text, R.string.subscription_upgrade_header_text};
    /**
     * Entry 0 is 0, not a string id, so onCreateView leaves the feature header unset for id 0.
     */
    private static final int[] UPGRADE_FEATURE_HEADER_STRING_IDS = new int[] {
            0, R.string.subscription_upgrade_feature_2_header_text,
            R.string.subscription_upgrade_feature_3_header_text,
            R.string.subscription_upgrade_feature_4_header_text};
    private static final int[] UPGRADE_FEATURE_INFO_STRING_IDS = new int[] {
            R.string.subscription_upgrade_feature_info_text,
            R.string.subscription_upgrade_feature_info_text,
            R.string.subscription_upgrade_feature_3_info_text,
            R.string.subscription_upgrade_feature_info_text};
    private ViewFlipper viewFlipper;

    /**
     * Stays -1 when no arguments were set; any negative value means no feature is highlighted.
     */
    private int highlightFeatureId = -1;
    
    /**
     * Layout ids in display order, built once in onCreate and inflated in that order by
     * onCreateView.
     */
    private ArrayList<Integer> orderedfeatureViewIds;

    /**
     * The index given here is read back in onCreate and used both to reorder the feature layouts
     * and to index the four-entry string and image arrays.
     */
    public static SubscriptionUpgradeFragment newInstance(int featureId) {
        SubscriptionUpgradeFragment subscriptionUpgradeFragment = new SubscriptionUpgradeFragment();
        Bundle args = new Bundle();
        args.putInt("highlight_feature_id", featureId);

        subscriptionUpgradeFragment.setArguments(args);

        return subscriptionUpgradeFragment;
    }

    /**
     * Returns false whenever it handled the back press itself, either by flipping from child 1
     * back to child 0 or by finishing the activity. It returns true only when there is no attached
     * activity, leaving the caller to handle back.
     */
    public boolean allowBackPressed() {
        if ((highlightFeatureId >= 0) && (viewFlipper != null)
                && (viewFlipper.getDisplayedChild() == 1)) {

            // The slide directions mirror the features link, which slides the opposite way when
            // moving forward.
            viewFlipper.setInAnimation(getActivity(), R.anim.slide_in_right);
            viewFlipper.setOutAnimation(getActivity(), R.anim.slide_out_left);
            viewFlipper.showPrevious();

            // Only flips back when a feature is highlighted, because without one child 0 was
            // skipped in onCreateView and there is no page to return to.
            return false;
        } else {
            Activity activity = getActivity();
            if (activity != null) {
                activity.setResult(Activity.RESULT_CANCELED);
                activity.finish();

                return false;
            }

            return true;
        }
    }

    /**
     * Does nothing when the fragment is detached, so a late click cannot reach a null activity.
     */
    private void finish(int resultCode) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.setResult(resultCode);
            activity.finish();
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();

        // The buy button alone reports RESULT_OK; the later button and any other view wired to
        // this listener cancel.
        if (viewId == R.id.products_buy) {
            finish(Activity.RESULT_OK);
        } else {
            finish(Activity.RESULT_CANCELED);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            highlightFeatureId = bundle.getInt("highlight_feature_id", -1);
        }
        
        // With index 2 the list becomes feature_4, feature_2, feature_3. With index 0, 3 or -1
        // nothing is moved first, and the loop keeps the array order feature_2, feature_3,
        // feature_4.
        orderedfeatureViewIds = new ArrayList<Integer>();
        
        // add the required feature view as first item
        if ((highlightFeatureId > 0) && (highlightFeatureId < FEATURE_VIEW_IDS.length)) {
            orderedfeatureViewIds.add(FEATURE_VIEW_IDS[highlightFeatureId]);
        }
        
        // add all other feature views as next items keeping the order
        for (int featureViewId : FEATURE_VIEW_IDS) {
            // Skips only the layout already placed first, so each layout id appears exactly once.
            if (!orderedfeatureViewIds.contains(featureViewId)) {
                orderedfeatureViewIds.add(featureViewId);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.subscription_upgrade_fragment, container, false);

        // Each feature layout is inflated without attaching and then added explicitly, so the
        // wrapper receives them in the computed order.
        if (view != null) {
            // set content
            ViewGroup featureWrapper = (ViewGroup) view.findViewById(R.id.feature_wrapper);

            for (int featureViewId : orderedfeatureViewIds) {
                View featureView = inflater.inflate(featureViewId, featureWrapper, false);
                if (featureView != null) {
                    featureWrapper.addView(featureView);
                }
            }

            // Kept in a field because allowBackPressed and the features link flip it after this
            // method returns.
            viewFlipper = (ViewFlipper) view.findViewById(R.id.flipper);

            if (highlightFeatureId >= 0) {
                TextView requiredHeader = (TextView) view.findViewById(R.id.required_header);
                requiredHeader.setText(getString(UPGRADE_HEADER_STRING_IDS[highlightFeatureId]));

                ImageView requiredImage = (ImageView) view.findViewById(R.id.required_image);
                requiredImage.setImageResource(UPGRADE_IMAGE_IDS[highlightFeatureId]);

                TextView requiredFeatureHeader = (TextView) view.findViewById(R.id.required_feature_header);
                // An id of 0 is not a string resource, so getString is not called for it and the
                // feature header keeps the layout's own text.
                if (UPGRADE_FEATURE_HEADER_STRING_IDS[highlightFeatureId] != 0) {
                    requiredFeatureHeader.setText(getString(UPGRADE_FEATURE_HEADER_STRING_IDS[highlightFeatureId]));
                }

                TextView requiredFeatureInfo = (TextView) view.findViewById(R.id.required_feature_info);
                requiredFeatureInfo.setText(getString(UPGRADE_FEATURE_INFO_STRING_IDS[highlightFeatureId]));

                TextView features = (TextView) view.findViewById(R.id.features);
                // The existing paint flags are ORed with the underline flag so other text flags
                // are kept.
                features.setPaintFlags(features.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                features.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        viewFlipper.setInAnimation(getActivity(), R.anim.slide_in_left);
                        viewFlipper.setOutAnimation(getActivity(), R.anim.slide_out_right);
                        viewFlipper.showNext();
                    }
                });
            } else {
                // With no highlight, child 0 is never meant to be seen, so the flipper moves on at
                // once without animation.
                viewFlipper.showNext();
            }

            // Both buttons are optional in the layout; when present they share this fragment as
            // listener and are told apart by id in onClick.
            Button laterButton = (Button) view.findViewById(R.id.products_later);
            if (laterButton != null) {
                laterButton.setOnClickListener(this);
            }

            Button buyButton = (Button) view.findViewById(R.id.products_buy);
            if (buyButton != null) {
                buyButton.setOnClickListener(this);
            }
        }

        return view;
    }
}
