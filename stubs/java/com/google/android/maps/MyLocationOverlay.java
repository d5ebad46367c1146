// Stand-in for the Google Maps add-on's MyLocationOverlay: takes its fix from LocationManager and draws it.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

public class MyLocationOverlay extends Overlay implements LocationListener {
	private final LocationManager mLocationManager;
	private final MapView mMapView;
	private final List<Runnable> mFirstFixRunnables = new ArrayList<Runnable>();
	private boolean mEnabled;
	private boolean mCompassEnabled;
	private Location mFix;

	public MyLocationOverlay(Context context, MapView mapView) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mMapView = mapView;
	}

	/** Listens to every enabled provider and starts from the newest last known location. */
	public boolean enableMyLocation() {
		for (String provider : mLocationManager.getProviders(true)) {
			mLocationManager.requestLocationUpdates(provider, 0, 0, this);
			Location last = mLocationManager.getLastKnownLocation(provider);
			if (last != null && (mFix == null || last.getTime() > mFix.getTime())) {
				onLocationChanged(last);
			}
		}
		mEnabled = true;
		// This always returns true here, even when no provider is enabled; the add-on returns
		// false when it could not register with any location source.
		return mEnabled;
	}

	public void disableMyLocation() {
		mLocationManager.removeUpdates(this);
		mEnabled = false;
	}

	public boolean isMyLocationEnabled() {
		return mEnabled;
	}

	/** There is no sensor here: the compass is only a state. */
	public boolean enableCompass() {
		mCompassEnabled = true;
		return true;
	}

	public void disableCompass() {
		mCompassEnabled = false;
	}

	public boolean isCompassEnabled() {
		return mCompassEnabled;
	}

	public GeoPoint getMyLocation() {
		return mFix == null ? null : new GeoPoint((int) Math.round(mFix.getLatitude() * 1e6),
				(int) Math.round(mFix.getLongitude() * 1e6));
	}

	/** Runs the runnable now if there is a fix, else on the first one. */
	public boolean runOnFirstFix(Runnable runnable) {
		if (mFix != null) {
			// The runnable runs on the calling thread here, whereas the add-on runs a runnable for
			// an existing fix on a new thread.
			runnable.run();
			return true;
		}
		mFirstFixRunnables.add(runnable);
		return false;
	}

	@Override
	public void onLocationChanged(Location location) {
		mFix = location;
		List<Runnable> waiting = new ArrayList<Runnable>(mFirstFixRunnables);
		mFirstFixRunnables.clear();
		for (Runnable r : waiting) {
			r.run();
		}
		mMapView.postInvalidate();
	}

	@Override
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		if (!shadow && mFix != null) {
			drawMyLocation(canvas, mapView, mFix, getMyLocation(), when);
		}
		return false;
	}

	protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when) {
		Point p = mapView.getProjection().toPixels(myLocation, null);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(0xff0000ff);
		canvas.drawCircle(p.x, p.y, 8, paint);
	}

	/** A tap within 16 dp of the fix is passed to dispatchTap. */
	@Override
	public boolean onTap(GeoPoint tapped, MapView mapView) {
		if (mFix == null) {
			return false;
		}
		Point t = mapView.getProjection().toPixels(tapped, null);
		Point p = mapView.getProjection().toPixels(getMyLocation(), null);
		float r = 16 * mapView.getResources().getDisplayMetrics().density;
		return Math.abs(t.x - p.x) <= r && Math.abs(t.y - p.y) <= r && dispatchTap();
	}

	protected boolean dispatchTap() {
		return false;
	}
}
