/*
 * Checks ChannelsActivity from both ends. Started from MainActivity's channel bar, it fetches and
 * lists channels, marks the current one, refuses an inactive pick and returns an active one, after
 * which MainActivity moves its map. With channels already held by the application, it lists them
 * without fetching.
 */
package com.pellavo.android.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.android.maps.MapView;
import com.pellavo.android.PellaVoApplication;
import com.pellavo.android.R;
import com.pellavo.android.Robo;
import com.pellavo.api.Channel;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChannelsActivityTest {

	/**
	 * Finds a channel's row by id, so the test does not depend on list order; an absent id fails
	 * the test.
	 */
	private static int position(ListView list, int channelId) {
		for (int i = 0; i < list.getCount(); i++) {
			if (((Channel) list.getItemAtPosition(i)).getId() == channelId) return i;
		}
		throw new AssertionError("no channel " + channelId);
	}

	/** Fetched list with the current channel checked; inactive → notice; active → current, and the map recentres. */
	@Test
	public void pickChannelRecentresMap() throws Exception {
		Robo.service();
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.channel_bar).performClick();
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		final ChannelsActivity ch = Robolectric.buildActivity(ChannelsActivity.class, intent).setup().get();
		final ListView list = ch.getListView();
		// Waits for both the adapter count and the laid-out rows, because the check views are read
		// from the rows.
		Robo.until(() -> list.getCount() == 5 && list.getChildCount() == 5);
		for (int i = 0; i < 5; i++) {
			// Only channel 1, the current one, shows its check; the others are INVISIBLE rather
			// than GONE.
			boolean current = ((Channel) list.getItemAtPosition(i)).getId() == 1;
			assertEquals(current ? View.VISIBLE : View.INVISIBLE,
					list.getChildAt(i).findViewById(R.id.imageview_check).getVisibility());
		}

		// Picking channel 7 brings up the inactive-channel dialog, and neither the current channel
		// nor the activity changes.
		shadowOf(list).performItemClick(position(list, 7));
		assertEquals(ch.getString(R.string.dialog_inactive_channel_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		PellaVoApplication app = (PellaVoApplication) ch.getApplication();
		assertEquals(1, app.getCurrentChannel().getId());
		assertFalse(ch.isFinishing());

		shadowOf(list).performItemClick(position(list, 3));
		assertEquals(3, app.getCurrentChannel().getId());
		assertTrue(ch.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(ch).getResultCode());

		// The result is fed back by hand, and until(() -> true) idles the looper once so the map
		// applies it.
		shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(ch).getResultIntent());
		Robo.until(() -> true);
		MapView map = (MapView) main.findViewById(R.id.mapview);
		// The expected centre, in microdegrees with a tolerance of 1, and the expected zoom of 14
		// for channel 3.
		assertEquals(41387400, map.getMapCenter().getLatitudeE6(), 1);
		assertEquals(2168600, map.getMapCenter().getLongitudeE6(), 1);
		assertEquals(14, map.getZoomLevel());
	}

	/** A cached list is shown at once, without a fetch. */
	@Test
	public void cachedListIsNotFetched() throws Exception {
		Robo.service();
		((PellaVoApplication) RuntimeEnvironment.getApplication()).setChannels(Collections.singletonList(Channel.getMaster()));
		// A one-channel list set beforehand must be shown as it is: count 1 and no dialog.
		ChannelsActivity ch = Robolectric.setupActivity(ChannelsActivity.class);
		Robo.until(() -> true);
		assertEquals(1, ch.getListView().getCount());
		assertNull(ShadowDialog.getLatestDialog());
	}
}
