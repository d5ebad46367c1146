package com.pellavo.api;

import static org.junit.Assert.*;

import com.pellavo.android.Robo;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Account calls through RestClient, as the application starts it, against the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UserApiTest {

	@Before
	public void signedOut() {
		Robo.service();
		User.signout();
	}

	@Test
	public void signinRefusesAWrongPassword() throws Exception {
		try {
			User.signin("alice@example.com", "alice124");
			fail("a wrong password is refused");
		} catch (RestException e) {
		}
		assertNull(User.getCurrentUser());
		assertTrue(User.signin("alice@example.com", "alice123"));
		assertEquals(1, User.getCurrentUserId());
		assertEquals("Alice", User.getCurrentUser().getName());
		assertEquals(User.getCurrentUser().getAuthenticationToken(), RestClient.getAuthToken());
	}

	@Test
	public void createUpdateAndFind() throws Exception {
		assertTrue(User.create("dora@example.com", "dora1234", "Dora", "Sails"));
		int id = User.getCurrentUserId();
		assertTrue(id > 3);
		assertTrue(User.update("dora@example.com", null, "Dora B", "Lyon", "http://dora.example.org", "Sails far", 1990, true));
		User u = User.find(id);
		assertEquals("Dora B", u.getName());
		assertEquals("Lyon", u.getLocation());
		assertEquals("Sails far", u.getBio());
		assertEquals(Integer.valueOf(1990), u.getYob());
		assertEquals(Boolean.TRUE, u.getGender());
	}

	@Test
	public void mergeTakesOverTheOlderAccount() throws Exception {
		User.create("old.phone@example.com", "oldpass1", "Old", null);
		int oldId = User.getCurrentUserId();
		int postId = Post.build("From my old phone", 29.95, -90.07, 1, null, null, null, null, new Date()).save().getId();
		User.create("new.phone@example.com", "newpass1", "New", null);
		assertTrue(User.merge(oldId, "oldpass1"));
		assertEquals(postId, User.find(User.getCurrentUserId()).getRecentPosts().get(0).getId());
		try {
			User.find(oldId);
			fail("the older account is gone");
		} catch (RestException e) {
		}
	}
}
