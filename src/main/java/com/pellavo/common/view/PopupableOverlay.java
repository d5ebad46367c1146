/*
 * Wraps one OverlayItem as a single-item overlay whose marker is anchored at its bottom centre.
 * Taps on it claim the touch from EnhancedMapView and are then forwarded to an optional listener.
 */
package com.pellavo.common.view;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

public class PopupableOverlay extends ItemizedOverlay<OverlayItem> {

    private EnhancedMapView mMapView;
    private OverlayItem mOverlayItem;
    private OnTapListener mOnTapListener;

    public interface OnTapListener {
        public boolean onTap(OverlayItem oi);
    }

    public PopupableOverlay(EnhancedMapView mapView, OverlayItem overlayItem) {
        super(boundCenterBottom(overlayItem.getMarker(0)));
        mMapView = mapView;
        mOverlayItem = overlayItem;
        // populate() builds the item list through size and createItem, which together always yield
        // this one item.
        populate();
    }

    @Override
    protected OverlayItem createItem(int i) {
        return mOverlayItem;
    }

    @Override
    public int size() {
        return 1;
    }

    @Override
    protected boolean onTap(int i) {
        mMapView.setOverlayHandled();
        // Without a listener the tap reports unhandled, but the touch has still been claimed.
        return mOnTapListener != null && mOnTapListener.onTap(getItem(i));
    }

    public void setOnTapListener(OnTapListener listener) {
        mOnTapListener = listener;
    }

}
