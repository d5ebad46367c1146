/*
 * Draws a view as a map bubble centred horizontally on a GeoPoint, with its bottom edge offset
 * pixels above that point. The view is measured in layout() against limits taken from the map's
 * size. draw, hit testing and makeSureVisible all derive the bubble rectangle from the projected
 * point and the view's size. A touch that presses and releases inside the bubble claims the event
 * from EnhancedMapView and goes to onTap, which subclasses override.
 */
package com.pellavo.common.view;

import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

public class PopupOverlay extends Overlay {

    private View mPopupView;
    private EnhancedMapView mMapView;

    private GeoPoint mGeoPoint;
    private int offset = 48;
    private Point mTempPoint = new Point();

    public PopupOverlay(View popupView, EnhancedMapView mapView) {
        mMapView = mapView;
        mPopupView = popupView;
        mPopupView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The limits come from the map's current size. layout() must run again once the map has
        // been measured, or after the view's content changes, for drawing to use the right size.
        layout();
    }

    protected View getPopupView() {
        return mPopupView;
    }

    protected EnhancedMapView getMapView() {
        return mMapView;
    }

    /**
     * Must be set before draw, touch handling or makeSureVisible, since each of them projects this
     * point.
     */
    protected void setLocation(GeoPoint geoPoint) {
        mGeoPoint = geoPoint;
    }

    protected void setUpOffset(int offset) {
        this.offset = offset;
    }

    protected void layout() {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(getMaxWidth(),
                View.MeasureSpec.AT_MOST);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(getMaxHeight(),
                View.MeasureSpec.AT_MOST);
        mPopupView.measure(widthSpec, heightSpec);
        mPopupView
                .layout(0, 0, mPopupView.getMeasuredWidth(), mPopupView
                        .getMeasuredHeight());
    }

    public void makeSureVisible() {
        int[] xy = getMeasuredTopLeft();
        GeoPoint center = mMapView.getMapCenter();
        int lat = center.getLatitudeE6();
        int lon = center.getLongitudeE6();
        boolean needAnimation = false;
        // If either side of the bubble falls outside the map's width, the map re-centres
        // horizontally on the anchor.
        if (xy[0] < 0
                || (xy[0] + mPopupView.getMeasuredWidth()) > mMapView
                        .getWidth()) {
            lon = mGeoPoint.getLongitudeE6();
            needAnimation = true;
        }

        // The bubble must stay within the middle three fifths of the map's height. On an 800-pixel
        // map its top must be at least 160 and its bottom at most 640. Otherwise the centre
        // latitude moves to the point half the bubble's height above the anchor.
        if (xy[1] < mMapView.getHeight() / 5
                || (xy[1] + mPopupView.getMeasuredHeight()) > mMapView
                        .getHeight() * 4 / 5) {
            Point tp = new Point();
            mMapView.getProjection().toPixels(mGeoPoint, tp);
            lat = mMapView
                    .getProjection()
                    .fromPixels(tp.x,
                            tp.y - (mPopupView.getMeasuredHeight()) / 2)
                    .getLatitudeE6();
            needAnimation = true;
        }
        if (needAnimation) {
            mMapView.getController().animateTo(new GeoPoint(lat, lon));
        }
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (!shadow) {
            int[] xy = getMeasuredTopLeft();
            canvas.save();
            canvas.translate(xy[0], xy[1]);
            mPopupView.draw(canvas);
            canvas.restore();
        }
    }

    private int[] getMeasuredTopLeft() {
        mMapView.getProjection().toPixels(mGeoPoint, mTempPoint);
        int[] result = new int[2];
        result[0] = mTempPoint.x - mPopupView.getMeasuredWidth()
                / 2;
        result[1] = mTempPoint.y - mPopupView.getMeasuredHeight()
                - offset;
        return result;
    }

    private int getMaxWidth() {
        return mMapView.getWidth() * 9 / 10;
    }

    private int getMaxHeight() {
        return mMapView.getHeight() / 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e, MapView mapView) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (hit((int) e.getX(), (int) e.getY(), mapView)) {
                    mPopupView.setPressed(true);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (hit((int) e.getX(), (int) e.getY(), mapView)) {
                    if (mPopupView.isPressed()) {
                        mPopupView.setPressed(false);
                        mMapView.setOverlayHandled();
                        return onTap();
                    }
                }
                mPopupView.setPressed(false);
                break;
            default:
                break;
        }
        // Returns true while a press that began inside the bubble is still down.
        return mPopupView.isPressed();
    }

    private boolean hit(int x, int y, MapView mapView) {
        mapView.getProjection().toPixels(mGeoPoint, mTempPoint);
        // Uses the laid-out size, which equals the measured size after layout(). The bounds are
        // exclusive, so a touch exactly on the edge counts as outside.
        int left = mTempPoint.x - mPopupView.getWidth() / 2;
        int right = mTempPoint.x + mPopupView.getWidth() / 2;
        int top = mTempPoint.y - mPopupView.getHeight() - offset;
        int bottom = mTempPoint.y - offset;
        if (x > left && x < right && y > top && y < bottom) {
            return true;
        }
        return false;
    }

    protected boolean onTap() {
        return false;
    }

}
