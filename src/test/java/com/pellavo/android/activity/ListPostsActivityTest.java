/*
 * Follows a post from the map into the list, into ViewPostActivity and back, then checks that the
 * map opened that post's popup. Results are handed between the activities with receiveResult. A
 * second test checks that the map menu item closes the list.
 */
package com.pellavo.android.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.pellavo.android.PellaVoApplication;
import com.pellavo.android.R;
import com.pellavo.android.Robo;
import com.pellavo.api.Channel;
import com.pellavo.api.Post;
import com.pellavo.common.view.PostPopupOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListPostsActivityTest {

	/** The map's posts listed; a tap opens the post; a show_post_id result goes up and the map pops that post up, zoomed in. */
	@Test
	public void listsMapPostsAndShowsPickedPostOnMap() throws Exception {
		// Restarts from seed so the current channel, the one at index 1, has exactly the three
		// posts waited for below.
		Robo.freshService();
		final PellaVoApplication app = (PellaVoApplication) RuntimeEnvironment.getApplication();
		app.setChannels(Channel.all());
		app.setCurrentChannel(app.getChannels().get(1));
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		Robo.until(() -> app.getDisplayingPosts().size() == 3);

		main.findViewById(R.id.button_list_view).performClick();
		Intent listIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(ListPostsActivity.class.getName(), listIntent.getComponent().getClassName());
		ListPostsActivity list = Robolectric.buildActivity(ListPostsActivity.class, listIntent).setup().get();
		final ListView lv = list.getListView();
		Robo.until(() -> lv.getChildCount() == 3);
		// Row 1 is compared with the post at index 1, so the list must keep the displaying order.
		Post post = app.getDisplayingPosts().get(1);
		assertEquals(post.getContent(), ((TextView) lv.getChildAt(1).findViewById(R.id.textview_post_content)).getText().toString());

		shadowOf(lv).performItemClick(1);
		Intent view = shadowOf(list).getNextStartedActivity();
		assertEquals(ViewPostActivity.class.getName(), view.getComponent().getClassName());
		assertEquals(post.getId(), view.getIntExtra("id", 0));

		// A cancelled result with no data takes the refresh path and leaves the list open.
		shadowOf(list).receiveResult(view, Activity.RESULT_CANCELED, null);
		assertFalse(list.isFinishing());
		// A show_post_id result closes the list with RESULT_OK and passes the same extra on to the
		// map.
		shadowOf(list).receiveResult(view, Activity.RESULT_OK, new Intent().putExtra("show_post_id", post.getId()));
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());

		shadowOf(main).receiveResult(listIntent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
		Robo.until(() -> true);
		MapView map = (MapView) main.findViewById(R.id.mapview);
		// The map zooms to at least 15, and the last PostPopupOverlay's toString gives the post's
		// content.
		assertTrue(map.getZoomLevel() >= 15);
		PostPopupOverlay popup = null;
		for (Overlay o : map.getOverlays()) {
			if (o instanceof PostPopupOverlay) popup = (PostPopupOverlay) o;
		}
		assertEquals(post.getContent(), popup.toString());
	}

	@Test
	public void mapMenuItemReturnsToMap() throws Exception {
		// Runs without starting the service, so the list may be empty; only the finish matters
		// here.
		ListPostsActivity list = Robolectric.setupActivity(ListPostsActivity.class);
		shadowOf(list).clickMenuItem(R.id.menu_item_map);
		assertTrue(list.isFinishing());
	}
}
