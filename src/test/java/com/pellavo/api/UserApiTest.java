/*
 * Tests sign-in, sign-up, profile update and lookup through RestClient, with every test starting
 * signed out.
 */
package com.pellavo.api;

import static org.junit.Assert.*;

import com.pellavo.android.Robo;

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
			// A wrong password throws RestException and leaves no current user.
			User.signin("alice@example.com", "alice124");
			fail("a wrong password is refused");
		} catch (RestException e) {
		}
		assertNull(User.getCurrentUser());
		assertTrue(User.signin("alice@example.com", "alice123"));
		assertEquals(1, User.getCurrentUserId());
		assertEquals("Alice", User.getCurrentUser().getName());
		// After sign-in, RestClient uses the signed-in user's token.
		assertEquals(User.getCurrentUser().getAuthenticationToken(), RestClient.getAuthToken());
	}

	@Test
	public void createUpdateAndFind() throws Exception {
		assertTrue(User.create("dora@example.com", "dora1234", "Dora", "Sails"));
		int id = User.getCurrentUserId();
		// The new account is expected to get an id after the seeded ones.
		assertTrue(id > 3);
		assertTrue(User.update("dora@example.com", null, "Dora B", "Lyon", "http://dora.example.org", "Sails far", 20, true));
		User u = User.find(id);
		assertEquals("Dora B", u.getName());
		assertEquals("Lyon", u.getLocation());
		assertEquals("Sails far", u.getBio());
		// The last two arguments to update come back as the year of birth (20) and the gender
		// (true).
		assertEquals(Integer.valueOf(20), u.getYob());
		assertEquals(Boolean.TRUE, u.getGender());
	}

}
