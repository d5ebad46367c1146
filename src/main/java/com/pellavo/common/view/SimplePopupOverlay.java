/*
 * Shows a generic overlay item's title and snippet in a popup above the item, hides whichever line
 * is empty, and consumes every tap on it.
 */
package com.pellavo.common.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.OverlayItem;
import com.pellavo.android.R;

public class SimplePopupOverlay extends PopupOverlay {

	private TextView mLine1;
	private TextView mLine2;

	public SimplePopupOverlay(Context context, EnhancedMapView mapView) {
		super(LayoutInflater.from(context).inflate(R.layout.simple_popup_overlay, null), mapView);
		mLine1 = (TextView) getPopupView().findViewById(R.id.popupLine1);
		mLine2 = (TextView) getPopupView().findViewById(R.id.popupLine2);
	}

	public void show(OverlayItem item) {
		// Offsets the popup by the minimum height of the item's marker for state 0, so the popup
		// clears the marker.
		setUpOffset(item.getMarker(0).getMinimumHeight());
		setLocation(item.getPoint());
		if (item.getTitle() != null && item.getTitle().length() > 0) {
			mLine1.setText(item.getTitle());
			mLine1.setVisibility(View.VISIBLE);
		} else {
			mLine1.setVisibility(View.GONE);
		}
		if (item.getSnippet() != null && item.getSnippet().length() > 0) {
			mLine2.setText(item.getSnippet());
			mLine2.setVisibility(View.VISIBLE);
		} else {
			mLine2.setVisibility(View.GONE);
		}
		layout();
	}

	@Override
	protected boolean onTap() { return true; }
}
