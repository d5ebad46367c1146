/*
 * Robolectric tests drive the new-post screen through its location lookup, the post-creation flow
 * and its side paths. Each test builds the screen through control(), which injects a GPS fix and
 * two reverse-geocoded addresses, so the screen settles on the neighbourhood line by default. The
 * saving tests sign in, then either set the content-warning preference or answer the warning
 * dialog. They then read the result code and the show_post_id extra. A stopped service or a picked
 * picture instead leaves a queued Post and an alarm that scheduled() inspects. Preferences persist
 * within a test, so a later screen sees choices made on an earlier one.
 */
package com.pellavo.android.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Address;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.widget.TextView;

import com.pellavo.android.PellaVoApplication;
import com.pellavo.android.R;
import com.pellavo.android.Robo;
import com.pellavo.android.service.BackgroundPostService;
import com.pellavo.api.Channel;
import com.pellavo.api.Post;
import com.pellavo.api.User;
import com.pellavo.common.util.Pref;
import com.pellavo.stubs.ServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class NewPostActivityTest {

	/** Starts the screen with a fresh GPS fix whose lookup gives an exact and a neighbourhood address. */
	private static ActivityController<NewPostActivity> control() {
		// The fix is injected between create and start, so it is already present when the screen's
		// start and resume run.
		ActivityController<NewPostActivity> c = Robolectric.buildActivity(NewPostActivity.class).create();
		// The first address is the detailed line and the second the fuzzy one: by default the
		// screen shows Old Town, and the toggle switches it to 1 Main St.
		Robo.locate(c.get(), 37.78, -122.41, address("1 Main St"), address("Old Town"));
		return c.start().postCreate(null).resume().visible();
	}

	private static NewPostActivity open() {
		return control().get();
	}

	/** Alice's screen, located, with the content warning already seen. */
	private static NewPostActivity openSignedInPastWarning() throws Exception {
		// Every signed-in test starts the service first and only then signs in.
		Robo.service();
		User.signin("alice@example.com", "alice123");
		NewPostActivity a = open();
		located(a, "Old Town");
		// With this key set, a click on create saves at once; the text-post test leaves it unset
		// and must press the dialog's positive button instead.
		Pref.get(a).edit().putBoolean("pellavo.saw_content_warning", true).commit();
		return a;
	}

	private static Address address(String line) {
		Address a = new Address(Locale.US);
		a.setAddressLine(0, line);
		return a;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void located(NewPostActivity a, String address) throws Exception {
		// located() is how the tests wait for the asynchronous lookup: it returns once the address
		// view shows the given line.
		Robo.until(() -> address.equals(text(a, R.id.address)));
	}

	@Test
	public void fuzzyAddressByDefaultToggleRememberedAndTipShownOnce() throws Exception {
		NewPostActivity a = open();
		located(a, "Old Town");
		// The tip animates on this first screen but not on the second one below, so having seen it
		// is remembered across screens.
		assertEquals(1, shadowOf((TextView) a.findViewById(R.id.tip)).getAnimations().size());
		assertEquals(a.getString(R.string.button_detailed_address), text(a, R.id.button_change_address));
		a.findViewById(R.id.button_change_address).performClick();
		assertEquals("1 Main St", text(a, R.id.address));
		// The default read here is true, so the assert passes only if the toggle actually wrote
		// false.
		assertFalse(Pref.get(a).getBoolean("pellavo.use_fuzzy_location", true));

		// A second screen in the same test reads the stored preference, so it opens on the
		// detailed line and offers the fuzzy button.
		NewPostActivity b = open();
		located(b, "1 Main St");
		assertEquals(b.getString(R.string.button_fuzzy_address), text(b, R.id.button_change_address));
		assertTrue(shadowOf((TextView) b.findViewById(R.id.tip)).getAnimations().isEmpty());
	}

	@Test
	public void locationFailsOnResumeOnceProvidersAreOff() throws Exception {
		// The screen is paused before both providers are disabled, so the failure can only come
		// from the resume path.
		ActivityController<NewPostActivity> c = control().pause();
		NewPostActivity a = c.get();
		LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		c.resume();
		assertEquals(a.getString(R.string.error_location_required), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void textPostIsSavedAfterTheWarningAndReturnedAsShowPostId() throws Exception {
		Robo.service();
		User.signin("alice@example.com", "alice123");
		NewPostActivity a = open();
		located(a, "Old Town");
		((TextView) a.findViewById(R.id.edittext_post_content)).setText("Fresh bread at the corner");
		a.findViewById(R.id.button_create_post).performClick();
		// No warning preference is set here, so the create click raises the content warning and
		// the positive button confirms it.
		Robo.press(DialogInterface.BUTTON_POSITIVE);
		Robo.until(a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		int id = shadowOf(a).getResultIntent().getIntExtra("show_post_id", 0);
		assertEquals("Fresh bread at the corner", Post.get(id).getContent());
		// An empty queue shows the post went straight to the service and not into the offline
		// queue.
		assertTrue(Post.query().isEmpty());
	}

	@Test
	public void rotationWhileSavingHandsTheResultToTheNewScreen() throws Exception {
		Robo.service();
		User.signin("alice@example.com", "alice123");
		ActivityController<NewPostActivity> c = control();
		located(c.get(), "Old Town");
		Pref.get(c.get()).edit().putBoolean("pellavo.saw_content_warning", true).commit();
		((TextView) c.get().findViewById(R.id.edittext_post_content)).setText("Saved across a rotation");
		// Tasks are held so the save is still pending when the screen is recreated. The list is
		// copied before the loop, so the tasks never run while the live list is being iterated.
		List<Runnable> held = Robo.holdTasks();
		c.get().findViewById(R.id.button_create_post).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		NewPostActivity b = c.recreate().get();
		// Recreation dismisses the old screen's progress dialog.
		assertFalse(progress.isShowing());
		for (Runnable r : new ArrayList<Runnable>(held)) r.run();
		// The result is delivered to b, the recreated screen, not to the screen that started the
		// save.
		Robo.until(b::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
		assertEquals("Saved across a rotation", Post.get(shadowOf(b).getResultIntent().getIntExtra("show_post_id", 0)).getContent());
	}

	@Test
	public void failedSaveIsQueuedAndScheduledForLater() throws Exception {
		NewPostActivity a = openSignedInPastWarning();
		((TextView) a.findViewById(R.id.edittext_post_content)).setText("Sent when back online");
		// Stopping the service makes the save fail. The finally restarts it even if the click
		// throws, so the later Post query still has a service.
		ServiceStandIn.stop();
		try {
			a.findViewById(R.id.button_create_post).performClick();
			Robo.until(a::isFinishing);
		} finally {
			Robo.service();
		}
		// RESULT_FIRST_USER marks a post that was queued rather than saved.
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(a).getResultCode());
		assertEquals("Sent when back online", Post.query().get(0).getContent());
		// The failed post is retried later: the first alarm lies more than 9 minutes ahead, in
		// line with the 10-minute repeat that scheduled() checks.
		assertTrue(scheduled(a).triggerAtTime > SystemClock.elapsedRealtime() + 9 * 60 * 1000);
	}

	/** The queue's alarm: it starts BackgroundPostService every 10 minutes. */
	private static ShadowAlarmManager.ScheduledAlarm scheduled(Context c) {
		// Only the next alarm is inspected. It must start BackgroundPostService and repeat every
		// 600000 ms.
		ShadowAlarmManager.ScheduledAlarm al = shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
		assertEquals(BackgroundPostService.class.getName(), shadowOf(al.operation).getSavedIntent().getComponent().getClassName());
		assertEquals(10 * 60 * 1000, al.interval);
		return al;
	}

	/** A stand-in media store: content://media/.../N is the file N of the files dir, when it exists. */
	private static void mediaStore(final File dir) {
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
				MatrixCursor c = new MatrixCursor(new String[] { "_data" });
				// The URI's last segment names the file. A missing file gives an empty cursor that
				// has only the _data column.
				File f = new File(dir, u.getLastPathSegment());
				if (f.exists()) c.addRow(new Object[] { f.getPath() });
				return c;
			}
			public String getType(Uri u) { return null; }
			public Uri insert(Uri u, ContentValues v) { return null; }
			public int delete(Uri u, String s, String[] a) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		});
	}

	private static void pickPicture(NewPostActivity a, String n) {
		shadowOf(a).clickMenuItem(R.id.menu_item_pick_picture);
		// The picker intent is answered with a media URI ending in n, which the provider maps to
		// file n in the files dir.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/" + n)));
	}

	@Test
	public void pickedPictureOver2MiBIsRefusedSmallOneIsQueuedAndSentNow() throws Exception {
		NewPostActivity a = openSignedInPastWarning();
		mediaStore(a.getFilesDir());
		// File 41 is 2097153 bytes, one byte over 2 MiB (2 × 1024 × 1024 = 2097152). File 42 is
		// exactly 2097152 bytes, so a size equal to the limit is accepted.
		new RandomAccessFile(new File(a.getFilesDir(), "41"), "rw").setLength(2097153L);
		File small = new File(a.getFilesDir(), "42");
		new RandomAccessFile(small, "rw").setLength(2097152L);

		pickPicture(a, "41");
		// The oversized file is refused with the video error text and leaves create disabled.
		assertEquals(a.getString(R.string.error_video_too_large), ShadowToast.getTextOfLatestToast());
		assertFalse(a.findViewById(R.id.button_create_post).isEnabled());
		pickPicture(a, "42");
		assertEquals(a.getString(R.string.button_remove_picture), text(a, R.id.button_attach_picture));
		a.findViewById(R.id.button_create_post).performClick();

		// A post with a picture is queued rather than sent inline, so the result is
		// RESULT_FIRST_USER and the queue holds the file's path.
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(a).getResultCode());
		assertEquals(small.getPath(), Post.query().get(0).getImage());
		// Unlike the failed save, this alarm is already due, so the queued picture is sent at
		// once.
		assertTrue(scheduled(a).triggerAtTime <= SystemClock.elapsedRealtime());
	}

	@Test
	public void switchingChannelShowsTheNewCurrentOne() throws Exception {
		NewPostActivity a = open();
		a.findViewById(R.id.channel_bar).performClick();
		Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(ChannelsActivity.class.getName(), i.getComponent().getClassName());
		Channel c = new Channel();
		c.setId(12);
		c.setName("Spill watch");
		((PellaVoApplication) a.getApplication()).setCurrentChannel(c);
		shadowOf(a).receiveResult(i, Activity.RESULT_OK, null);
		assertEquals("Spill watch", text(a, R.id.textview_channel_name));
	}

	@Test
	public void clearAsksOnlyPast100CharactersAndTextStopsAt250() throws Exception {
		NewPostActivity a = open();
		TextView content = (TextView) a.findViewById(R.id.edittext_post_content);
		// Exactly 100 characters are cleared with no confirmation, so a confirmation is asked for
		// only above 100.
		content.setText(new String(new char[100]).replace('\0', 'x'));
		a.findViewById(R.id.button_clear_text).performClick();
		assertEquals("", content.getText().toString());
		assertNull(ShadowDialog.getLatestDialog());

		content.setText(new String(new char[300]).replace('\0', 'x'));
		// Setting 300 characters keeps only 250, so the field caps its length.
		assertEquals(250, content.length());
		a.findViewById(R.id.button_clear_text).performClick();
		// Above 100 characters the clear waits for a dialog, and the text stays until its positive
		// button is pressed.
		assertEquals(250, content.length());
		Robo.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("", content.getText().toString());
	}
}
