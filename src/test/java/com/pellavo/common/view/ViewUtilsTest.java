/*
 * Robolectric checks of two view helpers. The first is PolygonOverlay, drawn on a 400 by 400
 * MapView into a Canvas that records each line segment. The second is TextUtilities' address
 * joining and truncation. The expected polygon pixels come from the same map projection, so the
 * test checks the drawn outline rather than the projection's numbers.
 */
package com.pellavo.common.view;

import static org.junit.Assert.*;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Address;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewUtilsTest {

	/** "lon,lat" tuples become the vertices, drawn as one closed outline at their map pixels. */
	@Test
	public void polygonDrawsParsedOutline() {
		MapView map = new MapView(RuntimeEnvironment.getApplication(), null);
		// Measure and layout give the map its 400 px size. The projection centres points on
		// getWidth()/2 and getHeight()/2, which stay zero until layout has run.
		map.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		map.layout(0, 0, 400, 400);
		map.getController().setZoom(12);
		map.getController().animateTo(new GeoPoint(29950000, -90070000));
		final List<String> segments = new ArrayList<String>();
		Canvas canvas = new Canvas() {
			@Override
			public void drawLines(float[] pts, Paint paint) {
				for (int i = 0; i + 3 < pts.length; i += 4) {
					// Zero-length segments are skipped, so the expected list depends only on the
					// outline's real edges.
					if (pts[i] != pts[i + 2] || pts[i + 1] != pts[i + 3]) {
						segments.add((int) pts[i] + "," + (int) pts[i + 1] + "-" + (int) pts[i + 2] + "," + (int) pts[i + 3]);
					}
				}
			}
		};
		new PolygonOverlay("-90.1,29.9 -90.0,29.9 -90.05,30.0").draw(canvas, map, false);
		// The overlay reads lon,lat while GeoPoint takes latitude first, so "-90.1,29.9" becomes
		// px(map, 29900000, -90100000).
		String a = px(map, 29900000, -90100000), b = px(map, 29900000, -90000000), c = px(map, 30000000, -90050000);
		// There are three edges, and the last one, c-a, closes the outline back to the first
		// vertex.
		assertEquals("[" + a + "-" + b + ", " + b + "-" + c + ", " + c + "-" + a + "]", segments.toString());
	}

	private static String px(MapView map, int latE6, int lonE6) {
		Point p = map.getProjection().toPixels(new GeoPoint(latE6, lonE6), null);
		return p.x + "," + p.y;
	}

	@Test
	public void addressAndTruncationRules() {
		Address address = new Address(Locale.US);
		address.setAddressLine(0, "");
		address.setAddressLine(1, "New Orleans");
		// An empty first line is left out rather than giving a leading comma.
		assertEquals("New Orleans", TextUtilities.getAddress(address));
		address.setAddressLine(0, "1 Canal St");
		assertEquals("1 Canal St, New Orleans", TextUtilities.getAddress(address));
		assertNull(TextUtilities.getAddress(null));
		address.setThoroughfare("Canal St");
		assertEquals("Canal St, New Orleans", TextUtilities.getThoroughfareAddress(address));
		Address street = new Address(Locale.US);
		street.setThoroughfare("Canal St");
		assertEquals("Canal St", TextUtilities.getThoroughfareAddress(street));

		// Three characters are kept, and "..." is added only when the text is longer.
		assertEquals("abc...", TextUtilities.truncate("abcdef", 3));
		assertEquals("abc", TextUtilities.truncate("abc", 3));
		assertNull(TextUtilities.truncate(null, 3));
	}
}
