// Stand-in for the Google Maps add-on's MapController: moves and zooms its MapView at once (no animation).
package com.google.android.maps;

public class MapController {
	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		mMapView.setCenter(point.getLatitudeE6() / 1e6, point.getLongitudeE6() / 1e6);
	}

	/** Returns the new zoom level, kept within 1..getMaxZoomLevel(). */
	public int setZoom(int zoomLevel) {
		return mMapView.setZoom(zoomLevel);
	}

	public boolean zoomIn() {
		int z = mMapView.getZoomLevel();
		return setZoom(z + 1) != z;
	}

	public boolean zoomOut() {
		int z = mMapView.getZoomLevel();
		return setZoom(z - 1) != z;
	}
}
