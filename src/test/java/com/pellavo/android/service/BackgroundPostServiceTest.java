/*
 * Tests BackgroundPostService, which sends the posts queued by postLater. run() starts the service
 * once, as its alarm does, waits until it stops itself, and returns the shadow of its
 * NotificationManager. The cases are: queued posts sent with the image uploaded and each one
 * notified, a failed send that stays queued with an alarm still set, and an empty queue that
 * cancels the alarm.
 */
package com.pellavo.android.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.pellavo.android.Robo;
import com.pellavo.api.Post;
import com.pellavo.api.User;
import com.pellavo.stubs.ServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class BackgroundPostServiceTest {

	private static void queue(String content, String image, boolean now) {
		// The post is built but not saved; postLater hands it to the queue, which Post.query()
		// reads back in these tests.
		BackgroundPostService.postLater(RuntimeEnvironment.getApplication(),
				Post.build(content, 37.78, -122.41, 1, "1 Main St", null, image, null, new Date()), now);
	}

	/** Runs the service as its alarm starts it, until it stops itself; gives its notifications. */
	private static ShadowNotificationManager run() throws Exception {
		// A single startCommand delivers one start, as one alarm would.
		final BackgroundPostService s = Robolectric.buildService(BackgroundPostService.class).create().startCommand(0, 1).get();
		Robo.until(() -> shadowOf(s).isStoppedBySelf());
		return shadowOf((NotificationManager) s.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private static AlarmManager alarms() {
		return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
	}

	@Test
	public void queuedPostsAreSentImageUploadedFirstEachRemovedAndNotified() throws Exception {
		Robo.service();
		User.signin("alice@example.com", "alice123");
		File jpg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "queued.jpg");
		FileOutputStream out = new FileOutputStream(jpg);
		out.write(new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9 });
		out.close();
		// The first queued post has an image and empty content, the second has text only. The loop
		// below uses the empty content to pick out the image post.
		queue("", jpg.getPath(), true);
		queue("Queued text", null, false);

		ShadowNotificationManager nm = run();
		assertTrue(Post.query().isEmpty());
		assertEquals(2, nm.size());
		String sent = "";
		for (StatusBarNotification n : nm.getActiveNotifications()) {
			// Each notification's id is the id of the post it reports, so the sent post can be
			// fetched back by it.
			Post p = Post.get(n.getId());
			sent += p.getContent().length() == 0 ? p.getMedia() : "";
		}
		// The image post's media must now be a remote URL, not the local path; the assert message
		// shows what was sent.
		assertTrue(sent, sent.matches("http://lh3\\.ggpht\\.com/\\S+"));
	}

	@Test
	public void failedSendStaysQueuedAndScheduled() throws Exception {
		Robo.service();
		User.signin("alice@example.com", "alice123");
		queue("Waiting for the network", null, false);
		// Stops the service that the calls go to. The finally block starts it again even if run()
		// throws, so later tests are not affected.
		ServiceStandIn.stop();
		ShadowNotificationManager nm;
		try {
			nm = run();
		} finally {
			Robo.service();
		}
		assertEquals("Waiting for the network", Post.query().get(0).getContent());
		assertEquals(0, nm.size());
		// An alarm is still scheduled so the send can be tried again.
		assertNotNull(shadowOf(alarms()).peekNextScheduledAlarm());
	}

	@Test
	public void nothingQueuedCancelsItsAlarm() throws Exception {
		// Queuing sets the alarm; Post.clear() then empties the queue without sending, so the
		// service finds nothing to do.
		queue("Already sent", null, false);
		Post.clear();
		assertNotNull(shadowOf(alarms()).peekNextScheduledAlarm());
		assertEquals(0, run().size());
		assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
	}
}
