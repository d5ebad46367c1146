/*
 * Tests ViewPostActivity, opened with a post id in the "id" extra, through voting, reporting,
 * subscribing, deleting an own cached post, writing and deleting a comment with a looked-up
 * address, and translating, sharing and returning to the map while signed out. Helpers read view
 * texts and the latest alert dialog's message, wait for a toast by watching the shown count, and
 * find comment rows in the ListView. The adapter holds two rows that are not comments, and the
 * first of them comes ahead of the comments.
 */
package com.pellavo.android.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pellavo.android.PellaVoApplication;
import com.pellavo.android.R;
import com.pellavo.android.Robo;
import com.pellavo.api.Comment;
import com.pellavo.api.Post;
import com.pellavo.api.RestClient;
import com.pellavo.api.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ViewPostActivityTest {

	/** A new post by the given user; Alice is signed in afterwards. */
	private static Post postBy(String email, String password) throws Exception {
		// The post is made by the given account, then the first seeded account signs in to view
		// it. Passing that same account's email makes the viewer the author.
		Robo.service();
		User.signin(email, password);
		Post p = Post.build("Fresh bread at the corner", 29.95, -90.07, 1, "Royal St", null, null, null, new Date()).save();
		User.signin("alice@example.com", "alice123");
		return p;
	}

	/**
	 * Only builds the controller, so each test chooses how far to drive the lifecycle.
	 */
	private static ActivityController<ViewPostActivity> build(int id) {
		return Robolectric.buildActivity(ViewPostActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ViewPostActivity.class).putExtra("id", id));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Runs the action and returns the text of the toast it leads to. */
	private static String toast(Runnable action) throws Exception {
		// Waiting on the count rather than the latest text also catches a repeat of the same
		// message: with 3 shown before, it waits for 4.
		int n = ShadowToast.shownToastCount();
		action.run();
		Robo.until(() -> ShadowToast.shownToastCount() > n);
		return ShadowToast.getTextOfLatestToast();
	}

	private static Runnable click(Activity a, int id) {
		return () -> a.findViewById(id).performClick();
	}

	private static String dialogMessage() {
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	/** The i-th comment's row of the list, laid out. */
	private static View row(Activity a, int i) {
		// Idling the main looper runs pending layout so the list has children to return.
		shadowOf(Looper.getMainLooper()).idle();
		ListView lv = (ListView) a.findViewById(R.id.listview_view_post);
		// getChildAt takes an index among visible children, so the adapter position 1 + i is
		// shifted by the first visible position. For example, i = 0 with nothing scrolled gives
		// child 1.
		return lv.getChildAt(1 + i - lv.getFirstVisiblePosition());
	}

	private static int comments(Activity a) {
		ListView lv = (ListView) a.findViewById(R.id.listview_view_post);
		// Gives -1 until an adapter is set, so a wait for 0 comments cannot pass before the post
		// has loaded.
		return lv.getAdapter() == null ? -1 : lv.getAdapter().getCount() - 2;
	}

	@Test
	public void othersPostFetchedVotedOnceReportedAndSubscribed() throws Exception {
		Post p = postBy("bruno@example.com", "bruno123");
		ViewPostActivity a = build(p.getId()).setup().get();
		// Waits for the fetched content, since the post loads in the background.
		Robo.until(() -> "Fresh bread at the corner".equals(text(a, R.id.textview_post_content)));
		assertEquals("Thanks for voting", toast(click(a, R.id.button_like_post)));
		// A second like is refused and the count stays at 1. A dislike after a like is still
		// accepted and counted on its own.
		assertEquals("You already liked this", toast(click(a, R.id.button_like_post)));
		assertEquals("1", text(a, R.id.button_like_post));
		assertEquals("Thanks for voting", toast(click(a, R.id.button_dislike_post)));
		assertEquals("1", text(a, R.id.button_dislike_post));
		// On another user's post the report button asks to report spam; on an own post it asks to
		// delete.
		a.findViewById(R.id.button_report_post).performClick();
		assertEquals(a.getString(R.string.dialog_report_spam_confirm_message), dialogMessage());
		assertEquals("Thanks for reporting", toast(() -> Robo.press(DialogInterface.BUTTON_POSITIVE)));
		assertEquals("Subscribed", toast(click(a, R.id.button_subscribe)));
		assertEquals("Unsubscribed", toast(click(a, R.id.button_subscribe)));
	}

	@Test
	public void ownCachedPostRefetchesCommentsCannotBeVotedAndIsDeleted() throws Exception {
		Post p = postBy("alice@example.com", "alice123");
		PellaVoApplication app = (PellaVoApplication) RuntimeEnvironment.getApplication();
		// Placing the post in the application's caches lets the activity show it at once; the
		// content is asserted below without any wait.
		app.createPost(p);
		app.setEngagedPosts(Collections.singletonList(p));
		User.signin("bruno@example.com", "bruno123");
		// A second account comments straight through RestClient, so the cached copy lacks the
		// comment until the activity refetches it.
		RestClient.post("/posts/" + p.getId() + "/comments", "{\"comment\":{\"content\":\"Still warm?\",\"lat\":29.9,\"lon\":-90}}");
		User.signin("alice@example.com", "alice123");
		// The refetch changes the cached post's comment list off the UI thread; run it inline so no layout races it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ViewPostActivity a = build(p.getId()).setup().get();
		assertEquals("Fresh bread at the corner", text(a, R.id.textview_post_content));
		Robo.until(() -> comments(a) == 1);
		// Both vote buttons are disabled on the viewer's own post.
		assertFalse(a.findViewById(R.id.button_like_post).isEnabled());
		assertFalse(a.findViewById(R.id.button_dislike_post).isEnabled());
		a.findViewById(R.id.imageview_post_marker).performClick();
		assertEquals(MyActivity.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// The comment's avatar starts UserActivity for result with the commenter's id in the "id"
		// extra.
		row(a, 0).findViewById(R.id.comment_avatar).performClick();
		Intent user = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(UserActivity.class.getName(), user.getComponent().getClassName());
		assertEquals(2, user.getIntExtra("id", 0));
		a.findViewById(R.id.button_report_post).performClick();
		assertEquals(a.getString(R.string.dialog_delete_post_confirm_message), dialogMessage());
		assertEquals("Post deleted", toast(() -> Robo.press(DialogInterface.BUTTON_POSITIVE)));
		assertTrue(a.isFinishing());
		// Deleting removes the post from both the post cache and the engaged list.
		assertNull(app.getPost(p.getId()));
		assertTrue(app.getEngagedPosts().isEmpty());
		app.setEngagedPosts(Collections.<Post>emptyList());	// the engaged tab's next fetch
	}

	private static Address address(String line0, String line1) {
		Address ad = new Address(Locale.US);
		// Each address has two lines. The comment's address is expected to be the second address's
		// lines joined by ", ".
		ad.setAddressLine(0, line0);
		ad.setAddressLine(1, line1);
		return ad;
	}

	@Test
	public void commentGoesOutWithLocationAfterWarningAndOwnCommentIsDeleted() throws Exception {
		Post p = postBy("bruno@example.com", "bruno123");
		ActivityController<ViewPostActivity> c = build(p.getId()).create();
		ViewPostActivity a = c.get();
		// The location is supplied between create and start, before the rest of the lifecycle
		// runs.
		Robo.locate(a, 29.958, -90.065, address("700 Royal St", "New Orleans"), address("French Quarter", "New Orleans"));
		c.start().postCreate(null).resume().visible();
		// Also waits for the private mAddressString, read by reflection, so the address lookup is
		// done before a comment is written.
		Robo.until(() -> comments(a) == 0 && ReflectionHelpers.getField(a, "mAddressString") != null);
		// Creating and deleting change the comment list off the UI thread; run the tasks inline so no layout races them.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		TextView field = (TextView) a.findViewById(R.id.edittext_comment_content);
		// Whitespace-only content brings a warning dialog. Pressing its positive button still
		// refuses, with a toast, so blank text is never sent.
		field.setText("   ");
		a.findViewById(R.id.button_create_comment).performClick();
		AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.dialog_content_warning_message), dialogMessage());
		assertEquals("Please write something first", toast(() -> Robo.press(DialogInterface.BUTTON_POSITIVE)));
		field.setText("Is it still open?");
		assertEquals("Comment posted", toast(click(a, R.id.button_create_comment)));
		// After a successful post the warning dialog is closed and the field is emptied.
		assertFalse(warning.isShowing());
		assertEquals("", field.getText().toString());
		Comment sent = p.getComments().get(0);
		assertEquals("Is it still open?", sent.getContent());
		assertEquals("French Quarter, New Orleans", sent.getAddress());
		// The comment carries the latitude given to Robo.locate.
		assertEquals(29.958, sent.getLat(), 1e-6);

		View row = row(a, 0);
		// Tapping a comment's background shows its vote bar. On the viewer's own comment, the spam
		// button there asks to delete it.
		row.findViewById(R.id.content_background).performClick();
		assertEquals(View.VISIBLE, row.findViewById(R.id.layout_vote_comment).getVisibility());
		row.findViewById(R.id.button_comment_spam).performClick();
		assertEquals(a.getString(R.string.dialog_delete_comment_confirm_message), dialogMessage());
		assertEquals("Comment deleted", toast(() -> Robo.press(DialogInterface.BUTTON_POSITIVE)));
		assertEquals(0, comments(a));
	}

	@Test
	public void translateShareSubscribeSignedOutAndViewOnMap() throws Exception {
		Robo.service();
		User.signout();
		// Signed out, the test opens seeded post 4, which has one comment.
		ViewPostActivity a = build(4).setup().get();
		Robo.until(() -> comments(a) == 1);
		a.findViewById(R.id.button_translate).performClick();
		// Translation replaces the shown text in place, for both the post and the comment.
		Robo.until(() -> text(a, R.id.textview_post_content).startsWith("There is a market"));
		View row = row(a, 0);
		row.findViewById(R.id.content_background).performClick();
		row.findViewById(R.id.button_comment_translate).performClick();
		Robo.until(() -> ((TextView) row(a, 0).findViewById(R.id.textview_comment_content)).getText().toString().contains("closes the market"));

		a.findViewById(R.id.button_subscribe).performClick();
		// Subscribing while signed out sends the user to SetupActivity instead.
		assertEquals(SetupActivity.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
		a.findViewById(R.id.button_share).performClick();
		// Share starts a chooser whose EXTRA_INTENT wraps the ACTION_SEND, and its text ends with
		// the post's path.
		Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/posts/4"));
		shadowOf(a).clickMenuItem(R.id.menu_item_view_on_map);
		// "View on map" returns RESULT_OK with the post id under "show_post_id" and finishes the
		// activity.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(4, shadowOf(a).getResultIntent().getIntExtra("show_post_id", 0));
		assertTrue(a.isFinishing());
	}
}
