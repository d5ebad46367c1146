/*
 * Replaces the default my-location drawing with a translucent blue accuracy circle and a
 * caller-supplied marker centred on the current fix. While location is enabled, it redraws itself
 * every quarter second. A tap on the location claims the touch from EnhancedMapView and animates
 * the map to the current fix.
 */
package com.pellavo.common.view;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Projection;

public class MeOverlay extends MyLocationOverlay {
    private static final Paint LOCATION_ACCURACY_FILL_PAINT = new Paint();

    private static final Paint LOCATION_ACCURACY_STROKE_PAINT;

    static {
        LOCATION_ACCURACY_FILL_PAINT.setARGB(30, 0, 0, 255);
        LOCATION_ACCURACY_FILL_PAINT.setStyle(Paint.Style.FILL);

        LOCATION_ACCURACY_STROKE_PAINT = new Paint();
        LOCATION_ACCURACY_STROKE_PAINT.setARGB(100, 0, 0, 255);
        LOCATION_ACCURACY_STROKE_PAINT.setStrokeWidth(2.5f);
        LOCATION_ACCURACY_STROKE_PAINT.setStyle(Paint.Style.STROKE);
        LOCATION_ACCURACY_STROKE_PAINT.setAntiAlias(true);
    }

    private final EnhancedMapView mMapView;
    private Drawable mMarker;
    private Point mTempPoint = new Point();

    public MeOverlay(Context context, EnhancedMapView mapView,
            Drawable marker) {
        super(context, mapView);
        mMapView = mapView;
        mMarker = marker;
    }

    @Override
    protected boolean dispatchTap() {
        mMapView.setOverlayHandled();
        animateToMyLocation();
        return true;
    }

    public void animateToMyLocation() {
        try {
            // Any exception from getting the location or animating to it is swallowed, and the map
            // stays where it is.
            mMapView.getController().animateTo(getMyLocation());
        } catch (Exception e) {
        }
    }

    @Override
    protected void drawMyLocation(android.graphics.Canvas canvas,
            MapView mapView,
            android.location.Location lastFix,
            GeoPoint myLocation,
            long when) {
        if (isMyLocationEnabled()) {
            Projection converter = mapView.getProjection();
            converter.toPixels(myLocation, mTempPoint);

            if (lastFix.hasAccuracy()) {

                // The accuracy is truncated to whole metres before conversion, so 12.7 m becomes
                // 12 m, and is then scaled with the projection's equator factor.
                float radius = converter.metersToEquatorPixels((int) lastFix.getAccuracy());

                canvas.drawCircle(mTempPoint.x, mTempPoint.y, radius, LOCATION_ACCURACY_FILL_PAINT);
                canvas.drawCircle(mTempPoint.x, mTempPoint.y, radius, LOCATION_ACCURACY_STROKE_PAINT);
            }

            int w = mMarker.getIntrinsicWidth() / 2;
            int h = mMarker.getIntrinsicHeight() / 2;

            // Bounds centred on the origin put the marker's centre on the fix. For example, a 32
            // by 40 marker gets bounds -16,-20 to 16,20.
            mMarker.setBounds(-w, -h, w, h);
            drawAt(canvas, mMarker, mTempPoint.x, mTempPoint.y, false);
            // Schedules the next redraw, so this method runs again about four times a second for
            // as long as location stays enabled.
            mMapView.postInvalidateDelayed(250);

        }
    }

}
