/*
 * Map fragment that reports when the user presses on and releases the map. Its view is wrapped in
 * a layout that sees every touch first, calls the listener on down and up, then hands the event on
 * to the map.
 */
package com.zenmevia.android.lib.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class CustomMapFragment extends com.google.android.gms.maps.SupportMapFragment {

    private View mOriginalContentView;
    private OnMapTouchListener listener;
 
    /**
     * Returns the map's own view rather than the wrapper, so callers of getView work with the map
     * content; it is null before onCreateView runs.
     */
    @Override
    public View getView() {
        return mOriginalContentView;
    }
 
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        mOriginalContentView = super.onCreateView(inflater, parent, savedInstanceState);

        TouchableWrapper mTouchView = new TouchableWrapper(getActivity());
        mTouchView.addView(mOriginalContentView);

        return mTouchView;
    }
    
    
    public void setListener(final OnMapTouchListener listener) {
        this.listener = listener;
    }
 
 
    private class TouchableWrapper extends FrameLayout {

        public TouchableWrapper(Context context) {
            super(context);
        }
 
        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Only ACTION_DOWN and ACTION_UP reach the listener; every other action, such as a
            // move, only passes through.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (listener != null) {
                        listener.onMapTouch(true);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (listener != null) {
                        listener.onMapTouch(false);
                    }
                    break;
                default:
                    break;
  
            }
  
            // The event goes straight to the map view instead of through FrameLayout's own
            // dispatch, and that view's result tells the parent whether the touch was taken.
            return mOriginalContentView.dispatchTouchEvent(event);
        }
    }
    
    
    public interface OnMapTouchListener {
        public void onMapTouch(boolean isTouched);
    }
 
}
