/*
 * Turns raw touches and zoom-button clicks on a map into four listener callbacks. onTouchEvent
 * first lets MapView handle the event. It then does one of three things: skips the event because
 * an overlay claimed it, feeds it to a gesture detector, or compares the map centre at touch down
 * and touch up to report a drag. The detector maps double taps to zoom-in and sends confirmed
 * single taps to the listener. Button clicks and double taps both go through onZoomIn and
 * onZoomOut, which tell the listener only when the level changed and then refresh the buttons'
 * enabled state.
 */
package com.pellavo.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

/**
 * Map view that reports taps, zooms and drags to one PellaVoListener. Overlays call
 * setOverlayHandled so that their touch is not also treated as a map gesture. The listener must be
 * set before any touch or zoom, because it is called without a null check.
 */
public class EnhancedMapView extends MapView {

    private PellaVoListener mPellaVoListener;
    private View mZoomIn;
    private View mZoomOut;

    private boolean overlayHandled = false;
    private GestureDetector mGestureDetector;
    private volatile GeoPoint originalCenter;

    public interface PellaVoListener {
        void onSingleTapConfirmed();

        void onMove();

        void onZoomIn();

        void onZoomOut();
    }

    public EnhancedMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        onZoomIn();
                        return true;
                    }

                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        mPellaVoListener.onSingleTapConfirmed();
                        return true;
                    }
                });
        // With long press off, holding a finger still before dragging is not reported as a long
        // press.
        mGestureDetector.setIsLongpressEnabled(false);
    }

    public void enableZoom(View zoomIn, View zoomOut) {
        mZoomIn = zoomIn;
        mZoomIn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onZoomIn();
            }
        });
        mZoomOut = zoomOut;
        mZoomOut.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onZoomOut();
            }
        });
    }

    /**
     * Returns whether the level changed. The button state is refreshed either way, so the buttons
     * match the level even when the controller refused to zoom.
     */
    private boolean onZoomOut() {
        boolean zoomed = false;
        if (getController().zoomOut()) {
            zoomed = true;
            mPellaVoListener.onZoomOut();
        }
        checkZoomLevel();
        return zoomed;
    }

    private boolean onZoomIn() {
        boolean zoomed = false;
        if (getController().zoomIn()) {
            zoomed = true;
            mPellaVoListener.onZoomIn();
        }
        checkZoomLevel();
        return zoomed;
    }

    /**
     * Zoom-in stays enabled while the level is below the map's maximum, and zoom-out while it is
     * above 1. Buttons never passed to enableZoom are skipped.
     */
    private void checkZoomLevel() {
        if (mZoomIn != null) {
            mZoomIn.setEnabled(getZoomLevel() < getMaxZoomLevel());
        }
        if (mZoomOut != null) {
            mZoomOut.setEnabled(getZoomLevel() > 1);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // MapView handles every event first, so panning works whatever the checks below decide,
        // and returning true consumes every event.
        super.onTouchEvent(event);
        if (overlayHandled) {
            // The flag is cleared here so a claim covers only one event, which then skips both the
            // gesture detector and the drag check.
            overlayHandled = false;
        } else {
            if (mGestureDetector.onTouchEvent(event)) {
                // Consumed by the gesture detector
            } else {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Only events the detector does not consume reach this check. An up event
                    // whose centre equals the one recorded at down counts as a tap, not a move.
                    originalCenter = getMapCenter();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!getMapCenter().equals(originalCenter)) {
                        mPellaVoListener.onMove();
                    }
                }
            }
        }
        return true;
    }

    void setOverlayHandled() {
        overlayHandled = true;
    }

    public void setPellaVoListener(PellaVoListener listener) {
        mPellaVoListener = listener;
    }
}
