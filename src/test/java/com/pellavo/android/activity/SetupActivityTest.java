/*
 * Robolectric tests drive SetupActivity's sign-in and sign-up forms: they fill the email and
 * password fields, click a button, and wait with Robo.until for the background request before
 * checking the result code, toasts, the current user id and the stored preferences. Each test
 * calls Robo.service() first so the account calls get an answer. The first test also follows the
 * user across a restart. Pref.loadCurrentUser rebuilds the current user from preferences, and
 * signing out from MainActivity's menu leaves nothing for it to rebuild.
 */
package com.pellavo.android.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;

import com.pellavo.android.R;
import com.pellavo.android.Robo;
import com.pellavo.api.Post;
import com.pellavo.api.User;
import com.pellavo.common.util.Pref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {

	static String email(String who) {
		return who + System.nanoTime() + "@example.com";
	}

	/**
	 * Both fields are set before the click because the button's handler reads them. Resetting
	 * toasts first means a later getTextOfLatestToast() reports only what this submission caused,
	 * or null if nothing has shown yet.
	 */
	private static void submit(Activity a, int button, String email, String password) {
		((EditText) a.findViewById(R.id.emailEditText)).setText(email);
		((EditText) a.findViewById(R.id.passwordEditText)).setText(password);
		ShadowToast.reset();
		a.findViewById(button).performClick();
	}

	/** Sign-in merges the stored older account, keeps the user for the next start; the map's menu signs out. */
	@Test
	public void signinMergesOlderAccountAndIsKeptUntilMapSignsOut() throws Exception {
		Robo.service();
		Context ctx = RuntimeEnvironment.getApplication();
		// The "old" account makes a post, then the "new" account is created. After the sign-out,
		// only the preferences say who was here before.
		User.create(email("old"), "oldpass", "Old", null);
		int oldId = User.getCurrentUserId();
		Post old = Post.build("old post", 10, 20, 1, "here", null, null, null, new Date()).save();
		String mail = email("new");
		User.create(mail, "newpass", "New", null);
		int newId = User.getCurrentUserId();
		User.signout();
		// Writes the older account's id and password under the keys the activity reads, as if an
		// earlier session were still stored on the device.
		Pref.get(ctx).edit().putInt("pellavo.user_id", oldId).putString("pellavo.user_password", "oldpass").commit();

		SetupActivity a = Robolectric.setupActivity(SetupActivity.class);
		submit(a, R.id.signinButton, mail, "newpass");
		// Sign-in finishes in the background, so the test waits until the activity is finishing
		// before reading its result.
		Robo.until(a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(newId, User.getCurrentUserId());
		// The post made by the older account now belongs to the new one, which shows that the
		// merge ran.
		assertEquals(newId, Post.get(old.getId()).getUserId());
		// The stored older id is gone after the merge, so a later sign-in will not merge it again.
		assertFalse(Pref.get(ctx).contains("pellavo.user_id"));

		// Clearing the in-memory user first proves that the id on the next assertion comes only
		// from preferences.
		User.signout();
		Pref.loadCurrentUser(ctx);	// as the application does on a restart
		assertEquals(newId, User.getCurrentUserId());

		MainActivity m = Robolectric.setupActivity(MainActivity.class);
		shadowOf(m).clickMenuItem(R.id.menu_item_sign);
		// Signing out from the menu clears both the in-memory user and the stored one, so
		// reloading from preferences still gives -1.
		assertEquals(-1, User.getCurrentUserId());
		Pref.loadCurrentUser(ctx);
		assertEquals(-1, User.getCurrentUserId());
	}

	/** Leaving during a sign-in stops it and closes its progress dialog. */
	@Test
	public void leavingDuringSigninClosesItsDialog() throws Exception {
		Robo.service();
		// With tasks held, the sign-in cannot complete, so its progress dialog is still up when
		// the activity is torn down below.
		Robo.holdTasks();
		ActivityController<SetupActivity> c = Robolectric.buildActivity(SetupActivity.class).setup();
		submit(c.get(), R.id.signinButton, "alice@example.com", "alice123");
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// Walks the activity through pause, stop and destroy, as when the user leaves; by then the
		// dialog must have been dismissed.
		c.pause().stop().destroy();
		assertFalse(progress.isShowing());
	}

	/** Each form's own rules toast; a refused sign-in stays open; sign-up sends the signature as bio. */
	@Test
	public void validationErrorsAndSignup() throws Exception {
		Robo.service();
		User.signout();
		Context ctx = RuntimeEnvironment.getApplication();
		// The signature is stored before the activity starts and is expected later as the new
		// user's bio.
		Pref.get(ctx).edit().putString("pellavo.signature", "Sent from Sue").commit();
		SetupActivity a = Robolectric.setupActivity(SetupActivity.class);
		submit(a, R.id.signinButton, "a@b.c", "alice123");
		assertEquals(a.getString(R.string.error_invalid_email), ShadowToast.getTextOfLatestToast());
		submit(a, R.id.signinButton, "alice@example.com", "1234");
		assertEquals(a.getString(R.string.error_invalid_password), ShadowToast.getTextOfLatestToast());
		submit(a, R.id.signinButton, "alice@example.com", "wrong1");
		Robo.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Wrong email or password"));
		// A refused sign-in keeps the form open and leaves no one signed in.
		assertFalse(a.isFinishing());
		assertEquals(-1, User.getCurrentUserId());

		a.findViewById(R.id.toSignupButton).performClick();
		// The sign-up form has its own rules. Here "12345" is refused as a password, and with a
		// valid email and password an empty name is refused next.
		submit(a, R.id.signupButton, "sue.example.com", "secret1");
		assertEquals(a.getString(R.string.error_invalid_email), ShadowToast.getTextOfLatestToast());
		submit(a, R.id.signupButton, email("sue"), "12345");
		assertEquals(a.getString(R.string.error_invalid_password), ShadowToast.getTextOfLatestToast());
		submit(a, R.id.signupButton, email("sue"), "secret1");
		assertEquals(a.getString(R.string.error_invalid_name), ShadowToast.getTextOfLatestToast());
		((EditText) a.findViewById(R.id.nameEditText)).setText("Sue");
		submit(a, R.id.signupButton, email("sue"), "secret1");
		Robo.until(a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(a.getString(R.string.success_signup), ShadowToast.getTextOfLatestToast());
		User u = User.find(User.getCurrentUserId());
		assertEquals("Sue", u.getName());
		// The stored signature was sent as the bio of the new account.
		assertEquals("Sent from Sue", u.getBio());
	}
}
