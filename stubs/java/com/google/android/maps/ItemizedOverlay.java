// Stand-in for the Google Maps add-on's ItemizedOverlay: draws each item's marker at its point and
// hit-tests taps against the marker bounds around the projected point.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable mDefaultMarker;
	private List<Item> mItems = new ArrayList<Item>();
	private int mLastFocusedIndex = -1;

	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	/** Puts the bottom centre of the drawable on the point. */
	protected static Drawable boundCenterBottom(Drawable d) {
		int w = d.getIntrinsicWidth();
		d.setBounds(-w / 2, -d.getIntrinsicHeight(), w - w / 2, 0);
		return d;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Builds the items from size() and createItem(i). */
	protected final void populate() {
		List<Item> items = new ArrayList<Item>();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
		mItems = items;
	}

	public final Item getItem(int position) {
		return mItems.get(position);
	}

	public int getLastFocusedIndex() {
		return mLastFocusedIndex;
	}

	protected void setLastFocusedIndex(int i) {
		mLastFocusedIndex = i;
	}

	public void setFocus(Item item) {
		mLastFocusedIndex = mItems.indexOf(item);
	}

	private Drawable markerOf(Item item) {
		Drawable marker = item.getMarker(0);
		return marker != null ? marker : mDefaultMarker;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Point p = new Point();
		for (Item item : mItems) {
			mapView.getProjection().toPixels(item.getPoint(), p);
			drawAt(canvas, markerOf(item), p.x, p.y, shadow);
		}
	}

	@Override
	public boolean onTap(GeoPoint tapped, MapView mapView) {
		Projection pj = mapView.getProjection();
		Point t = pj.toPixels(tapped, null);
		Point p = new Point();
		// The last drawn item is on top, so it is tested first.
		for (int i = mItems.size() - 1; i >= 0; i--) {
			Item item = mItems.get(i);
			pj.toPixels(item.getPoint(), p);
			if (markerOf(item).getBounds().contains(t.x - p.x, t.y - p.y)) {
				mLastFocusedIndex = i;
				return onTap(i);
			}
		}
		return false;
	}

	protected boolean onTap(int index) {
		return false;
	}
}
