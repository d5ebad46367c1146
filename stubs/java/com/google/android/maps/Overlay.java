// Stand-in for the Google Maps add-on's Overlay: something drawn over the map and offered its touches and taps.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

public abstract class Overlay {

	/** Draws the drawable with its bounds taken relative to (x, y). */
	protected static void drawAt(Canvas canvas, Drawable drawable, int x, int y, boolean shadow) {
		// The shadow argument is ignored, so the drawable itself is always drawn; the add-on's
		// drawAt draws only its shadow when shadow is true.
		canvas.save();
		canvas.translate(x, y);
		drawable.draw(canvas);
		canvas.restore();
	}

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** MapView calls this one; returns whether to be redrawn at once. */
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}

	/** Returning true consumes the event: the map and lower overlays do not see it. */
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}

	/** Called by MapView for a tap (no drag) that no overlay consumed, top overlay first. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
