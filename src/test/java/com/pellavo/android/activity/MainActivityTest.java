/*
 * Exercises MainActivity's map end to end against the service: markers and popups, the zoom, drag
 * and location controls, channel-specific overlays, the start-up dialogs and the options menu.
 * Most tests go through launch, which sets the preferences that suppress the start-up dialogs;
 * start builds the activity bare. The helpers turn map coordinates into touch events and read the
 * popup's views. Network work happens off the main thread, so state is awaited with Robo.until
 * rather than read right after an action.
 */
package com.pellavo.android.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.pellavo.android.PellaVoApplication;
import com.pellavo.android.R;
import com.pellavo.android.Robo;
import com.pellavo.api.Channel;
import com.pellavo.api.Post;
import com.pellavo.api.User;
import com.pellavo.common.util.ImageDrawableLoader;
import com.pellavo.common.util.Pref;
import com.pellavo.common.view.EnhancedMapView;
import com.pellavo.common.view.PopupOverlay;
import com.pellavo.common.view.TextUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Set by each start, so the helpers act on the map of the activity started last.
	 */
	private EnhancedMapView map;

	private static PellaVoApplication app() {
		return (PellaVoApplication) RuntimeEnvironment.getApplication();
	}

	private static SharedPreferences prefs() {
		return Pref.get(RuntimeEnvironment.getApplication());
	}

	/** Starts the map past the what's-new dialog, with the channels loaded as the launcher does. */
	private MainActivity launch() throws Exception {
		Robo.service();
		// Channels are set only when the application has none, since an earlier test may have left
		// some.
		if (app().getChannels().isEmpty()) app().setChannels(Channel.all());
		// A stored what's-new version of 1 and a seen sign-up screen keep those dialogs from
		// covering the map.
		prefs().edit().putInt("pellavo.whatsnew_version", 1).putBoolean("pellavo.signup_seen", true).commit();
		return start();
	}

	private MainActivity start() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		map = (EnhancedMapView) a.findViewById(R.id.mapview);
		// Projecting to pixels needs a laid-out map; with a zero size every tap would miss.
		assertTrue(map.getWidth() > 0 && map.getHeight() > 0);
		return a;
	}

	private static boolean shows(int postId) {
		for (Post p : app().getDisplayingPosts()) if (p.getId() == postId) return true;
		return false;
	}

	private void touch(int action, int x, int y) {
		// Down time, event time and meta state are all 0; the map only needs the action and the
		// position.
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		map.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Taps dy pixels below the point, and runs what the tap posts. */
	private void tap(GeoPoint g, int dy) {
		Point p = map.getProjection().toPixels(g, null);
		// With dy of -2 the touch lands two pixels above the post's point, on its marker.
		touch(MotionEvent.ACTION_DOWN, p.x, p.y + dy);
		touch(MotionEvent.ACTION_UP, p.x, p.y + dy);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static GeoPoint at(Post p) {
		return new GeoPoint(p.getLatE6(), p.getLonE6());
	}

	private View popup() {
		// The popup is expected as the last overlay; its view is reached through PopupOverlay's
		// getPopupView by reflection.
		Overlay o = map.getOverlays().get(map.getOverlays().size() - 1);
		return ReflectionHelpers.callInstanceMethod(PopupOverlay.class, o, "getPopupView");
	}

	private static String text(View v, int id) {
		TextView t = (TextView) v.findViewById(id);
		// A hidden field reads as null, so asserting null checks that the field is not shown.
		return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
	}

	private static String started(MainActivity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void postsBecomeMarkersTapPopsUpAndPopupOpensPost() throws Exception {
		Robo.service();
		User.signin("alice@example.com", "alice123");
		final String logo = "http://asset.pellavo.com/images/channel_logos/1.png";
		// Saved with a picture by the signed-in user before launch, so the first fetch returns it
		// alongside the seeded posts.
		final Post mine = Post.build("With a picture", 29.93, -90.09, 1, "Rampart St", logo, null, null, new Date()).save();
		MainActivity a = launch();
		Robo.until(() -> shows(1) && shows(mine.getId()) && !shows(4) && !shows(8));

		Post p1 = app().getPost(1);
		tap(at(p1), -2);
		View v = popup();
		assertEquals(p1.getContent(), text(v, R.id.textview_post_content));
		assertEquals(p1.getAddress(), text(v, R.id.textview_post_info));
		assertEquals(TextUtilities.getRelativeTime(p1.getUpdatedAt().getTime()), text(v, R.id.textview_post_updated_at));
		// One like is shown; zero dislikes hide that field; two comments are shown; and having no
		// picture hides the image.
		assertEquals("1", text(v, R.id.textview_likes));
		assertNull(text(v, R.id.textview_dislikes));
		assertEquals("2", text(v, R.id.textview_post_comments_count));
		assertEquals(View.GONE, v.findViewById(R.id.popupImage).getVisibility());

		tap(at(mine), -2);
		// Reading v again shows that the popup view is reused for the second post rather than
		// replaced.
		assertEquals("With a picture", text(v, R.id.textview_post_content));
		final ImageView thumb = (ImageView) v.findViewById(R.id.popupImage);
		// Compares by identity: the cache is static, so once the image has loaded, a fresh
		// loader's loadImage returns the very bitmap that displayImage set.
		Robo.until(() -> ((BitmapDrawable) thumb.getDrawable()).getBitmap() == new ImageDrawableLoader(a).loadImage(logo));

		int offset = ReflectionHelpers.getField(map.getOverlays().get(map.getOverlays().size() - 1), "offset");
		// Taps half the popup's height above its offset, in the middle of the popup above the
		// marker, which opens the post for a result.
		tap(at(mine), -offset - v.getHeight() / 2);
		Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(ViewPostActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(mine.getId(), i.getIntExtra("id", 0));
	}

	/** A post returned from a child that the map does not hold closes the open popup; the map still draws. */
	@Test
	public void returnedPostNotOnTheMapClosesThePopup() throws Exception {
		MainActivity a = launch();
		Robo.until(() -> shows(1));
		tap(at(app().getPost(1)), -2);
		assertTrue(map.getOverlays().get(map.getOverlays().size() - 1) instanceof PopupOverlay);
		a.findViewById(R.id.button_list_view).performClick();
		// An id the loaded posts do not hold makes the map drop its popup instead of opening one.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("show_post_id", 99999));
		shadowOf(Looper.getMainLooper()).idle();
		for (Overlay o : map.getOverlays()) assertFalse(o instanceof PopupOverlay);
		// Drawing onto an offscreen bitmap checks that the map still draws once the popup is gone.
		map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void zoomButtonsZoomRefetchAndDisableAtTheLimits() throws Exception {
		MainActivity a = launch();
		Robo.until(() -> shows(1));
		// Zooms in one level per click until the maximum, where the in button turns off.
		View in = a.findViewById(R.id.button_zoom_in), out = a.findViewById(R.id.button_zoom_out);
		while (map.getZoomLevel() < map.getMaxZoomLevel()) in.performClick();
		assertFalse(in.isEnabled());
		// The refetch at maximum zoom no longer includes post 1.
		Robo.until(() -> !shows(1));
		out.performClick();
		assertTrue(in.isEnabled());
		assertEquals(map.getMaxZoomLevel() - 1, map.getZoomLevel());
		// Jumping to level 2 means one click reaches level 1, the lowest, where the out button
		// turns off.
		map.getController().setZoom(2);
		out.performClick();
		assertEquals(1, map.getZoomLevel());
		assertFalse(out.isEnabled());
	}

	@Test
	public void dragRefetches() throws Exception {
		launch();
		Robo.until(() -> shows(1));
		touch(MotionEvent.ACTION_DOWN, 10, 100);
		// A horizontal drag of 390 pixels moves the visible area far enough that the refetch drops
		// post 1.
		touch(MotionEvent.ACTION_MOVE, 200, 100);
		touch(MotionEvent.ACTION_MOVE, 400, 100);
		touch(MotionEvent.ACTION_UP, 400, 100);
		Robo.until(() -> !shows(1));
	}

	@Test
	public void myLocationAnimatesToTheFix() throws Exception {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(29.5);
		fix.setLongitude(-90.5);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The GPS fix is in place before launch, so the location overlay can use it at once.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		MainActivity a = launch();
		a.findViewById(R.id.button_my_location).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Latitude 29.5 and longitude -90.5 become 29500000 and -90500000 microdegrees at the
		// centre.
		assertEquals(new GeoPoint(29500000, -90500000), map.getMapCenter());
	}

	@Test
	public void channel12ShowsTheSpillPointAndItsPopup() throws Exception {
		Robo.service();
		app().setChannels(Channel.all());
		// Channel 12 is made current before launch, so the activity starts on it.
		for (Channel c : app().getChannels()) if (c.getId() == 12) app().setCurrentChannel(c);
		MainActivity a = launch();
		assertEquals("Gulf Oil Spill", ((TextView) a.findViewById(R.id.textview_channel_name)).getText().toString());
		// Tapping this fixed point opens a popup whose first line is the spillpoint string.
		tap(new GeoPoint(28720428, -88344952), -2);
		assertEquals(a.getString(R.string.spillpoint), text(popup(), R.id.popupLine1));
	}

	@Test
	public void whatsNewOncePerVersionThenSignupOnce() throws Exception {
		Robo.service();
		MainActivity a = start();
		// start skips launch's preferences, so the what's-new dialog is the first thing shown.
		assertEquals(a.getString(R.string.dialog_whatsnew_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		Robo.press(DialogInterface.BUTTON_POSITIVE);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(SetupActivity.class.getName(), i.getComponent().getClassName());
		// Closing it on the first run opens SetupActivity flagged as the sign-up screen.
		assertTrue(i.getBooleanExtra("signup_screen", false));
		start();
		// A second start shows no new dialog; the count covers every dialog shown in this test.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		prefs().edit().putInt("pellavo.whatsnew_version", 0).commit();
		MainActivity c = start();
		// Resetting the stored version brings the dialog back, but this time no sign-up screen
		// follows it.
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		Robo.press(DialogInterface.BUTTON_POSITIVE);
		assertNull(shadowOf(c).getNextStartedActivity());
	}

	@Test
	public void updateDialogWhenTheServiceKnowsANewerVersion() throws Exception {
		// Cleared in finally so the property cannot leak into other tests; while it is set, the
		// update-available dialog must appear.
		System.setProperty("stubs.version", "2");
		try {
			MainActivity a = launch();
			Robo.until(() -> ShadowDialog.getLatestDialog() != null);
			assertEquals(a.getString(R.string.dialog_update_available_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		} finally {
			System.clearProperty("stubs.version");
		}
	}

	private static String signTitle(MainActivity a) {
		// Makes the same create and prepare calls the framework would, so the title reflects the
		// current sign-in state.
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		return menu.findItem(R.id.menu_item_sign).getTitle().toString();
	}

	@Test
	public void menuSignedOutLeadsToSignIn() throws Exception {
		User.signout();
		MainActivity a = launch();
		assertEquals(a.getString(R.string.menu_item_signin_label), signTitle(a));
		shadowOf(a).clickMenuItem(R.id.menu_item_sign);
		assertEquals(SetupActivity.class.getName(), started(a));
		// When signed out, my profile also leads to SetupActivity.
		shadowOf(a).clickMenuItem(R.id.menu_item_my_profile);
		assertEquals(SetupActivity.class.getName(), started(a));
		shadowOf(a).clickMenuItem(R.id.menu_item_settings);
		assertEquals(SettingsActivity.class.getName(), started(a));
	}

	@Test
	public void menuSignsOut() throws Exception {
		Robo.service();
		User.signin("alice@example.com", "alice123");
		MainActivity a = launch();
		assertEquals(a.getString(R.string.menu_item_signout_label), signTitle(a));
		shadowOf(a).clickMenuItem(R.id.menu_item_sign);
		// Signing out leaves User.getCurrentUserId at -1, shows a toast and starts nothing.
		assertEquals(-1, User.getCurrentUserId());
		assertEquals(a.getString(R.string.success_signout), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void timeFilterIsStoredAndRefetches() throws Exception {
		MainActivity a = launch();
		Robo.until(() -> shows(1) && shows(2));
		shadowOf(a).clickMenuItem(R.id.menu_item_time);
		// Item 1 of the time dialog is stored as pellavo.time_filter 1 and narrows the refetch, so
		// post 2 drops out while post 1 stays.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(1, prefs().getInt("pellavo.time_filter", -1));
		Robo.until(() -> shows(1) && !shows(2));
	}

	@Test
	public void layersSetSatelliteTrafficAndCompass() throws Exception {
		MainActivity a = launch();
		shadowOf(a).clickMenuItem(R.id.menu_item_layers);
		// Each layer item toggles one setting: item 0 satellite view, item 1 traffic, item 2 the
		// compass of the MyLocationOverlay held first among the overlays.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(map.isSatellite());
		assertFalse(map.isTraffic());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(map.isTraffic());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertTrue(((MyLocationOverlay) map.getOverlays().get(0)).isCompassEnabled());
	}

	@Test
	public void aboutDialogOpensTermsRatingAndMail() throws Exception {
		User.signout();
		MainActivity a = launch();
		shadowOf(a).clickMenuItem(R.id.menu_item_about);
		Robo.press(DialogInterface.BUTTON_NEGATIVE);
		// The negative button opens the terms page, the positive one the market_url string, and
		// the neutral one a mail chooser.
		assertEquals("http://service.example/terms", shadowOf(a).getNextStartedActivity().getDataString());
		shadowOf(a).clickMenuItem(R.id.menu_item_about);
		Robo.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(a.getString(R.string.market_url), shadowOf(a).getNextStartedActivity().getDataString());
		shadowOf(a).clickMenuItem(R.id.menu_item_about);
		Robo.press(DialogInterface.BUTTON_NEUTRAL);
		Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// Signed out, the mail subject is only the anonymous prefix.
		assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("[Anonymous] ", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}
}
