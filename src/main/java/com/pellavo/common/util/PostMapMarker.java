/*
 * Keeps two public arrays read from resources, plus a fixed table from marker id to drawable. The
 * arrays are empty until loadMarkers runs, so code that reads them earlier sees no markers.
 */
package com.pellavo.common.util;

import android.content.res.Resources;

import com.pellavo.android.R;

/**
 * The markers a post can carry. R.array.sorted_marker_id lists marker ids 1 to 17 in display
 * order, and R.array.sorted_marker_description their descriptions in the same order. Id n shows
 * MARKER_RES[n - 1].
 */
public final class PostMapMarker {
	private PostMapMarker() { }

	public static int[] SORTED_MARKER_ID = new int[0];
	public static String[] SORTED_DESCRIPTION = new String[0];

	private static final int[] MARKER_RES = {
		R.drawable.mapmarker_camera,	// 1
		R.drawable.mapmarker_car,		// 2
		R.drawable.mapmarker_clear,		// 3
		R.drawable.mapmarker_dislike,	// 4
		R.drawable.mapmarker_dollar,	// 5
		R.drawable.mapmarker_eat,		// 6
		R.drawable.mapmarker_heart,		// 7
		R.drawable.mapmarker_house,		// 8
		R.drawable.mapmarker_info,		// 9
		R.drawable.mapmarker_news,		// 10
		R.drawable.mapmarker_odor,		// 11
		R.drawable.mapmarker_oil,		// 12
		R.drawable.mapmarker_poison,	// 13
		R.drawable.mapmarker_question,	// 14
		R.drawable.mapmarker_video,		// 15
		R.drawable.mapmarker_warning,	// 16
		R.drawable.mapmarker_yellow,	// 17
	};

	/**
	 * Replaces both arrays with the resource arrays; call it with the app's Resources before
	 * anything reads them.
	 */
	public static void loadMarkers(Resources res) {
		SORTED_MARKER_ID = res.getIntArray(R.array.sorted_marker_id);
		SORTED_DESCRIPTION = res.getStringArray(R.array.sorted_marker_description);
	}

	/**
	 * An unknown id gives 0, which shows no image.
	 */
	public static int getResId(int id) {
		// Id 5 gives MARKER_RES[4], the dollar drawable; ids of 0, below 0 or above 17 fall
		// outside the table.
		return id >= 1 && id <= MARKER_RES.length ? MARKER_RES[id - 1] : 0;
	}
}
