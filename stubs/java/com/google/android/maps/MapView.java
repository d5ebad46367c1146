// Stand-in for the Google Maps add-on's MapView: no tiles, a plain background under the overlays.
// Web-Mercator projection with 256 px at zoom 1, doubling per level up to 21, so that centre,
// spans, zoom level and pixels agree. Overlays are drawn in list order (one pass, shadow false);
// touches go to overlays top first, then a drag pans the centre and a tap is offered to onTap.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
	private static final int MAX_ZOOM = 21;
	private static final double MAX_LAT = 85.05112878;
	private static final double EQUATOR_METERS = 40075016.686;

	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private final int mTouchSlop;
	private double mLat;
	private double mLon;
	private int mZoom = 1;
	private boolean mSatellite;
	private boolean mTraffic;
	private float mDownX, mDownY, mLastX, mLastY;
	private boolean mDragging;

	private final Projection mProjection = new Projection() {
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) {
				out = new Point();
			}
			out.x = (int) Math.round(worldX(in.getLongitudeE6() / 1e6) - worldX(mLon) + getWidth() / 2.0);
			out.y = (int) Math.round(worldY(in.getLatitudeE6() / 1e6) - worldY(mLat) + getHeight() / 2.0);
			return out;
		}

		public GeoPoint fromPixels(int x, int y) {
			double lon = lonOf(worldX(mLon) + x - getWidth() / 2.0);
			double lat = latOf(worldY(mLat) + y - getHeight() / 2.0);
			return new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round(lon * 1e6));
		}

		public float metersToEquatorPixels(float meters) {
			return (float) (meters * worldSize() / EQUATOR_METERS);
		}
	};

	public MapView(Context context, AttributeSet attrs) {
		// This constructor accepts any context and null attributes, unlike the add-on's MapView,
		// which needs a MapActivity and an apiKey attribute.
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	private double worldSize() {
		return 256.0 * (1 << (mZoom - 1));
	}

	private double worldX(double lon) {
		return (lon + 180) / 360 * worldSize();
	}

	private double worldY(double lat) {
		double s = Math.sin(Math.toRadians(lat));
		return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * worldSize();
	}

	private double lonOf(double x) {
		return x / worldSize() * 360 - 180;
	}

	private double latOf(double y) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize()))));
	}

	void setCenter(double lat, double lon) {
		mLat = Math.max(-MAX_LAT, Math.min(MAX_LAT, lat));
		mLon = ((lon + 180) % 360 + 360) % 360 - 180;
		postInvalidate();
	}

	int setZoom(int zoom) {
		mZoom = Math.max(1, Math.min(MAX_ZOOM, zoom));
		postInvalidate();
		return mZoom;
	}

	public MapController getController() {
		return mController;
	}

	public Projection getProjection() {
		return mProjection;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public int getZoomLevel() {
		return mZoom;
	}

	public int getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	public GeoPoint getMapCenter() {
		return new GeoPoint((int) Math.round(mLat * 1e6), (int) Math.round(mLon * 1e6));
	}

	/** Top minus bottom latitude, in microdegrees. */
	public int getLatitudeSpan() {
		return (int) Math.round((latOf(worldY(mLat) - getHeight() / 2.0) - latOf(worldY(mLat) + getHeight() / 2.0)) * 1e6);
	}

	public int getLongitudeSpan() {
		return (int) Math.round(getWidth() / worldSize() * 360e6);
	}

	public boolean isSatellite() {
		return mSatellite;
	}

	public void setSatellite(boolean on) {
		mSatellite = on;
		postInvalidate();
	}

	public boolean isTraffic() {
		return mTraffic;
	}

	public void setTraffic(boolean on) {
		mTraffic = on;
		postInvalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.drawColor(mSatellite ? 0xff4a5a3a : 0xffe8e4dc);
		long when = SystemClock.uptimeMillis();
		boolean again = false;
		for (Overlay o : mOverlays.toArray(new Overlay[0])) {
			again |= o.draw(canvas, this, false, when);
		}
		super.dispatchDraw(canvas);
		if (again) {
			postInvalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		float x = e.getX(), y = e.getY();
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = mLastX = x;
			mDownY = mLastY = y;
			mDragging = false;
		}
		Overlay[] overlays = mOverlays.toArray(new Overlay[0]);
		for (int i = overlays.length - 1; i >= 0; i--) {
			if (overlays[i].onTouchEvent(e, this)) {
				return true;
			}
		}
		switch (e.getAction()) {
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && Math.hypot(x - mDownX, y - mDownY) > mTouchSlop) {
				mDragging = true;
			}
			if (mDragging) {
				setCenter(latOf(worldY(mLat) - (y - mLastY)), lonOf(worldX(mLon) - (x - mLastX)));
				mLastX = x;
				mLastY = y;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!mDragging) {
				GeoPoint p = mProjection.fromPixels((int) x, (int) y);
				for (int i = overlays.length - 1; i >= 0; i--) {
					if (overlays[i].onTap(p, this)) {
						break;
					}
				}
			}
			break;
		default:
			break;
		}
		return true;
	}
}
