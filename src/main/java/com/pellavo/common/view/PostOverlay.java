/*
 * Shows a list of posts as map markers and moves focus among them. Items are built by index from
 * the post list, so item i stands for mPosts.get(i), and the focus methods turn the overlay's
 * focused index back into a post. refresh() must run after the list changes so that the items, the
 * focus and the drawn map are rebuilt. Taps go first to the map view and then to an optional
 * listener.
 */
package com.pellavo.common.view;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.pellavo.android.R;
import com.pellavo.android.PellaVoApplication;
import com.pellavo.api.Post;

import java.util.List;

public class PostOverlay extends ItemizedOverlay<OverlayItem> {
	/**
	 * Volatile so that a list reference written on one thread is seen by the thread that draws.
	 * The list's order defines the item indices.
	 */
	private volatile List<Post> mPosts;
	private Activity mContext;
	private EnhancedMapView mMapView;
	private OnTapListener mOnTapListener;
	
	public interface OnTapListener {
		public boolean onTap(Post post);
	}

	public Post focusPrevious() {
		try {
			if (size() > 0) {
				// Adding size() before subtracting keeps the operand non-negative. With 5 items,
				// going back from index 0, or from no focus (-1), gives (0 + 5 - 1) % 5 = 4, the
				// last item.
				setFocus(getItem((Math.max(getLastFocusedIndex(), 0) + size() - 1) % size()));
				return mPosts.get(getLastFocusedIndex());
			}
		} catch(Exception ex) { }
		return null;
	}

	public Post focusNext() {
		try {
			if (size() > 0) {
				// With no focus the index is -1, so this lands on item 0. From the last of 5 items
				// it wraps to 0.
				setFocus(getItem((getLastFocusedIndex() + 1) % size()));
				return mPosts.get(getLastFocusedIndex());
			}
		} catch(Exception ex) { }
		return null;
	}

	public void focusOnPost(int postId) {
		try {
			for (int i = 0; i < mPosts.size(); ++i) {
				if (mPosts.get(i).getId() == postId) {
					setFocus(getItem(i));
					break;
				}
			}
		} catch(Exception ex) { }
	}

	public void refresh() {
		// Clears the focus before populate() re-creates every item through size() and
		// createItem(), so an old index cannot point into the new list.
		setLastFocusedIndex(-1);
		populate();
		mMapView.postInvalidate();
	}

	public PostOverlay(Activity context, EnhancedMapView mapView, List<Post> posts) {
		super(boundCenterBottom(context.getResources().getDrawable(R.drawable.mapmarker_yellow)));
		mContext = context;
		mMapView = mapView;
		mPosts = posts;
		refresh();
	}

	@Override
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		boolean drawn = false;
		try {
			drawn = super.draw(canvas, mapView, shadow, when);
		} catch(Exception e) { }
		return drawn;
	}

	@Override
	protected OverlayItem createItem(int i) {
		Post post = mPosts.get(i);
		OverlayItem item = new OverlayItem(new GeoPoint(post.getLatE6(), post.getLonE6()), null, null);
		Drawable marker = new BitmapDrawable(mContext.getResources(), 
				((PellaVoApplication)mContext.getApplication()).getMarker(post.getMarkerId()));
		float scale = mContext.getResources().getDisplayMetrics().density * post.getScale();
		int width = (int)(marker.getIntrinsicWidth() * scale);
		int height = (int)(marker.getIntrinsicHeight() * scale);
		// Centres the marker horizontally on the point with its bottom edge at y=1. A scaled 31x40
		// marker gets left -15, right 16 and top -39.
		marker.setBounds(-width / 2, 1 - height, width - width / 2, 1);
		item.setMarker(marker);
		return item;
	}

	@Override
	public int size() {
		return mPosts.size();
	}

	@Override
	protected boolean onTap(int index) {
		mMapView.setOverlayHandled();
		return mOnTapListener != null && mOnTapListener.onTap(mPosts.get(index));
	}

	public void setOnTapListener(PostOverlay.OnTapListener onTapListener) {
		mOnTapListener = onTapListener;
	}
}
