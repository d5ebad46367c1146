// Stand-in for the Google Maps add-on's GeoPoint: a latitude/longitude pair in microdegrees.
package com.google.android.maps;

public class GeoPoint {
	private final int mLatE6;
	private final int mLonE6;

	/**
	 * Both values are kept as given in this stub, unlike the Maps add-on, which clamps latitude to
	 * ±80 degrees and normalizes longitude into (-180, 180].
	 */
	public GeoPoint(int latitudeE6, int longitudeE6) {
		mLatE6 = latitudeE6;
		mLonE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return mLatE6;
	}

	public int getLongitudeE6() {
		return mLonE6;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof GeoPoint && ((GeoPoint) o).mLatE6 == mLatE6 && ((GeoPoint) o).mLonE6 == mLonE6;
	}

	@Override
	public int hashCode() {
		return 31 * mLatE6 + mLonE6;
	}

	@Override
	public String toString() {
		return mLatE6 + "," + mLonE6;
	}
}
