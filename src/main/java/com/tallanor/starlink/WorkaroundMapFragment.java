package com.tallanor.starlink;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * A map fragment that reports touches on the map, so a screen that holds it inside a ScrollView
 * (LocationDetails) can stop the ScrollView from taking the drag.
 */
public class WorkaroundMapFragment extends SupportMapFragment {

    private OnTouchListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // The super view may be null; the wrapper is returned either way, and is empty in that
        // case.
        View layout = super.onCreateView(inflater, parent, savedInstanceState);
        TouchableWrapper wrapper = new TouchableWrapper(getActivity());
        if (layout != null) {
            // The map fills the wrapper, so every touch on the map passes through
            // dispatchTouchEvent first.
            wrapper.addView(layout, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return wrapper;
    }

    /**
     * May be null or left unset; touches are then not reported.
     */
    public void setListener(OnTouchListener listener) {
        mListener = listener;
    }

    /**
     * Called with no details, once when a gesture starts and once when it ends.
     */
    public interface OnTouchListener {
        void onTouch();
    }

    /**
     * Sees every touch before the map does and reports the start and end of a gesture.
     */
    public class TouchableWrapper extends FrameLayout {

        public TouchableWrapper(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Only the first finger down and the last finger up are reported. ACTION_MOVE,
            // ACTION_CANCEL and the extra-pointer actions are not.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    if (mListener != null) {
                        mListener.onTouch();
                    }
                    break;
            }
            // The event still goes on to the map; the listener only observes it and cannot consume
            // it.
            return super.dispatchTouchEvent(event);
        }
    }
}
