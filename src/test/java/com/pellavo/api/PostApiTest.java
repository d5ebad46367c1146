/*
 * Tests Post and Comment calls through RestClient. @Before starts the service for every test, and
 * tests that expect exact seeded id lists call Robo.freshService() first. ids() reduces posts or
 * comments to their ids so lists can be compared in order.
 */
package com.pellavo.api;

import static org.junit.Assert.*;

import com.pellavo.android.Robo;
import com.pellavo.common.util.ImageDrawableLoader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Post and comment calls through RestClient, as the application starts it, against the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PostApiTest {

	@Before
	public void service() {
		Robo.service();
	}

	private static Post newPost(String content) throws Exception {
		// Every post made here lies at 29.95, -90.07, inside the box the listing test queries.
		return Post.build(content, 29.95, -90.07, 1, "Canal St", null, null, null, new Date()).save();
	}

	private static List<Integer> ids(List<? extends ContentResource> list) {
		List<Integer> ids = new ArrayList<Integer>();
		// Post and Comment each declare getId on their own, so the element is cast by its class.
		for (ContentResource r : list) ids.add(r instanceof Post ? ((Post) r).getId() : ((Comment) r).getId());
		return ids;
	}

	@Test
	public void allKeepsTheBoxChannelAndSince() throws Exception {
		Robo.freshService();
		// With the same box, channel 1 and since 0 give posts 1, 2 and 3, and since 24 narrows
		// this to 1. Channel 0 also brings post 8.
		assertEquals(Arrays.asList(1, 2, 3), ids(Post.all(29900000, -90110000, 30000000, -90050000, 1, 0)));
		assertEquals(Arrays.asList(1), ids(Post.all(29900000, -90110000, 30000000, -90050000, 1, 24)));
		assertEquals(Arrays.asList(1, 2, 3, 8), ids(Post.all(29900000, -90110000, 30000000, -90050000, 0, 0)));
	}

	@Test
	public void getBringsCommentsAndAuthor() throws Exception {
		Robo.freshService();
		Post p = Post.get(1);
		assertEquals("Great live music tonight on Frenchmen Street.", p.getContent());
		assertEquals("Alice", p.getUser().getName());
		assertEquals(Arrays.asList(1, 2), ids(p.getComments()));
		assertEquals("A brass band at the Spotted Cat.", p.getComments().get(1).getContent());
		assertEquals(2, p.getCommentsCount());
	}

	@Test
	public void saveUploadsTheImageAndIsFoundAgain() throws Exception {
		User.signin("alice@example.com", "alice123");
		File f = File.createTempFile("photo", ".png");
		// A 7 by 5 image is written so its width can be checked after the round trip.
		ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", f);
		int id = Post.build("Levee at dusk", 29.95, -90.07, 1, "Levee", null, f.getPath(), null, new Date()).save().getId();
		Post found = Post.get(id);
		assertEquals("Levee at dusk", found.getContent());
		assertEquals(1, found.getUserId());
		assertTrue(found.getMedia(), found.getMedia().contains("ggpht.com"));
		// The bytes fetched from the media URL equal the file's bytes, so the upload arrived
		// unchanged.
		assertArrayEquals(Files.readAllBytes(f.toPath()), new URL(found.getMedia()).openStream().readAllBytes());
		assertEquals(7, new ImageDrawableLoader(RuntimeEnvironment.getApplication()).loadImage(found.getMedia()).getWidth());
	}

	@Test
	public void subscribeUnsubscribeAndDelete() throws Exception {
		User.signin("alice@example.com", "alice123");
		Post p = newPost("Ferry cancelled");
		p.unsubscribe();
		assertFalse(Post.get(p.getId()).isSubscribed());
		p.subscribe();
		assertTrue(Post.get(p.getId()).isSubscribed());
		p.delete();
		// Fetching a deleted post must throw RestException; the empty catch is the expected path.
		try {
			Post.get(p.getId());
			fail("a deleted post is gone");
		} catch (RestException e) {
		}
	}

	@Test
	public void listsOfTheSignedInUserAndOfAnother() throws Exception {
		Robo.freshService();
		User.signin("bruno@example.com", "bruno123");
		assertEquals(Arrays.asList(5, 2, 7), ids(Post.myPosts()));
		assertEquals(Arrays.asList(1, 4), ids(Post.engagedPosts()));
		// The subscribed list holds exactly the ids of the two lists above, in its own order.
		assertEquals(Arrays.asList(5, 1, 4, 2, 7), ids(Post.subscribedPosts()));
		assertEquals(Arrays.asList(4, 3), ids(Post.allByUserId(3)));
	}
}
