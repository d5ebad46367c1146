/*
 * Tests CheckCommentService and UpdateService notifications about new comments on the signed-in
 * user's subscribed posts. postsCommentedBy makes a fresh user with posts that seeded accounts
 * comment on, and sets preference timestamps so those comments count as new since the last check.
 * check() runs the service once until it stops itself. A single new comment opens its post in
 * ViewPostActivity; several open MyActivity with "clear_unread", and the unread count in
 * preferences adds up.
 */
package com.pellavo.android.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.pellavo.android.Robo;
import com.pellavo.android.activity.MyActivity;
import com.pellavo.android.activity.ViewPostActivity;
import com.pellavo.api.Post;
import com.pellavo.api.User;
import com.pellavo.common.util.Pref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CheckCommentServiceTest {
	/**
	 * JUnit makes a new instance for each test, so these fields are looked up again each time.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

	/**
	 * Signs up a new user with one post per commenter, has each seeded commenter comment on one
	 * post, and signs the new user in again with a post just made and a check a minute ago.
	 */
	private List<Post> postsCommentedBy(String... others) throws Exception {
		Robo.service();
		String email = "n" + System.nanoTime() + "@example.com";
		User.create(email, "secret1", "Nina", null);
		List<Post> posts = new ArrayList<Post>();
		// One post for each commenter, all by the new user, so posts.get(i) goes with others[i].
		for (String other : others)
			posts.add(Post.build("mine", 40.4, -3.7, 1, "Madrid", null, null, null, new Date()).save());
		for (int i = 0; i < others.length; i++) {
			// The seeded accounts' passwords are their name followed by "123".
			User.signin(others[i] + "@example.com", others[i] + "123");
			posts.get(i).createComment("hi from " + others[i], 40.4, -3.7, "Madrid");
		}
		User.signin(email, "secret1");
		long now = System.currentTimeMillis();
		// The last check is set a minute back, so comments made just now fall after it.
		Pref.get(app).edit().putLong("last_post_time", now).putLong("update_service.last_update_check", now - 60000).commit();
		return posts;
	}

	private void check() throws Exception {
		final CheckCommentService s = Robolectric.buildService(CheckCommentService.class).create().startCommand(0, 1).get();
		Robo.until(() -> shadowOf(s).isStoppedBySelf());
	}

	private static Intent opens(Notification n) {
		// The Intent that the notification's PendingIntent would open.
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	@Test
	public void eachSingleNewCommentOpensItsOwnPost() throws Exception {
		List<Post> posts = postsCommentedBy("bruno", "carmen");
		Pref.get(app).edit().putBoolean("update_service.vibrate", true).putBoolean("update_service.pulse", false)
				.putString("update_service.ringtone", "content://r/7").commit();
		// Only posts[0] is subscribed in the first round. The swap at the end of each round makes
		// posts[1] the only subscribed post in the second.
		posts.get(1).unsubscribe();
		for (Post p : posts) {
			// Opening the earlier notification cleared the count; only p is subscribed now.
			Pref.get(app).edit().putInt("update_service.unread_count", 0)
					.putLong("update_service.last_update_check", System.currentTimeMillis() - 60000).commit();
			check();
			Notification n = nm.getNotification(CheckCommentService.NOTIFICATION_ID);
			assertEquals(ViewPostActivity.class.getName(), opens(n).getComponent().getClassName());
			assertEquals(p.getId(), opens(n).getIntExtra("id", 0));
			posts.get(0).unsubscribe();
			posts.get(1).subscribe();
		}
		Notification n = nm.getNotification(CheckCommentService.NOTIFICATION_ID);
		// The ringtone preference becomes the sound. With vibrate on and pulse off, the defaults
		// are DEFAULT_VIBRATE alone.
		assertEquals(Uri.parse("content://r/7"), n.sound);
		assertEquals(Notification.DEFAULT_VIBRATE, n.defaults);
		// The count was reset to 0 before the last round, and one new comment makes it 1.
		assertEquals(1, Pref.get(app).getInt("update_service.unread_count", 0));
	}

	@Test
	public void severalOpenTheEngagedTabAndUpdateServiceNotifiesEach() throws Exception {
		List<Post> posts = postsCommentedBy("bruno", "carmen");
		// Starting from 2 unread, the two new comments bring the count to 4.
		Pref.get(app).edit().putInt("update_service.unread_count", 2).commit();
		check();
		Intent i = opens(nm.getNotification(CheckCommentService.NOTIFICATION_ID));
		assertEquals(MyActivity.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getBooleanExtra("clear_unread", false));
		assertEquals(4, Pref.get(app).getInt("update_service.unread_count", 0));

		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		Pref.get(app).edit().putLong("update_service.last_update_check", System.currentTimeMillis() - 60000).commit();
		// start() only sends an Intent, so the service is built from that Intent here.
		assertTrue(UpdateService.start(app));
		Intent started = shadowOf(app).getNextStartedService();
		// A second start, as on each opening of the app, replaces the poller.
		UpdateService u = Robolectric.buildService(UpdateService.class, started).create().startCommand(0, 1).startCommand(0, 2).get();
		// Advances the main looper 100 ms so the work the service scheduled gets to run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		u.onDestroy();
		// After onDestroy nothing is left scheduled on the main looper.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
		// UpdateService posts one notification for each commented post, under
		// getCommentNotificationId of the post id, and each opens that post.
		assertEquals(2, nm.getAllNotifications().size());
		for (Post p : posts)
			assertEquals(p.getId(), opens(nm.getNotification(UpdateService.getCommentNotificationId(p.getId()))).getIntExtra("id", 0));
	}
}
