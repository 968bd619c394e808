/*
 * Preference fragment base with a touch listener for its preference list. When a single tap lands
 * on a disabled row and the app is not the default SMS app, the listener asks the user to make it
 * the default. Taps are found by a gesture detector and matched to rows by screen position.
 */
package com.zenmevia.android.lib.fragment;

import android.preference.PreferenceFragment;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.core.view.GestureDetectorCompat;

import com.zenmevia.android.lib.util.TelephonyUtil;

public class CustomPreferenceFragment extends PreferenceFragment {

    /**
     * Works in screen coordinates, so callers must pass raw event positions. Edges are excluded:
     * for example, a view at x 100 with width 50 accepts only x strictly between 100 and 150.
     */
    protected static boolean isPointInsideView(float x, float y, View view) {
        int location[] = new int[2];
        view.getLocationOnScreen(location);
        int viewX = location[0];
        int viewY = location[1];
    
        // point is inside view bounds
        return ((x > viewX && x < (viewX + view.getWidth())) &&
                (y > viewY && y < (viewY + view.getHeight())));
    }
    
    
    /**
     * It is an inner class because it needs the fragment's activity, and the fragment must be
     * attached when it is built, since the constructor passes getActivity to the detector.
     */
    @SuppressWarnings("deprecation")
    public class DefaultSmsAppTouchListener implements View.OnTouchListener {
        
        private GestureDetectorCompat gestureDetectorCompat;
        
        
        public DefaultSmsAppTouchListener(final ListView listView) {
            gestureDetectorCompat = new GestureDetectorCompat(getActivity(),
                    new GestureDetector.SimpleOnGestureListener() {
                        
                        @Override
                        public boolean onSingleTapUp(MotionEvent event) {
                            
                            if(listView!=null) {
                                // tap happened inside listview bounds?
                                if(isPointInsideView(event.getRawX(), event.getRawY(), listView)) {
                                    // make easier to tap the view by iterating over them
                                    for(int i = 0; i < listView.getChildCount(); i++){
                                        // Rows are checked in order, and the first disabled hit
                                        // ends the loop, returning true so the tap counts as
                                        // handled.
                                        View listViewChild = listView.getChildAt(i);
                                        // point is inside view bounds
                                        if(isPointInsideView(event.getRawX(), event.getRawY(), listViewChild)
                                                && !listViewChild.isEnabled()
                                                && !TelephonyUtil.isDefaultSmsApp(getActivity())) {
                                            TelephonyUtil.requestDefaultSmsApp(getActivity());
                                            return true;
                                        }
                                    }
                                }
                            }
                            return false;
                        }
                    });
        }
        
        
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The detector's result decides whether the list treats the touch as consumed.
            return gestureDetectorCompat.onTouchEvent(event);
        }
    }
}
