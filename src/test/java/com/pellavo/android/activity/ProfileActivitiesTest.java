/*
 * Robolectric tests cover the profile screens: the tabbed own-profile screen, its my-posts list,
 * the edit form and another user's profile. Each test starts the service and creates users with
 * signup() and posts with post(), both of which act as the current user. Loading is asynchronous,
 * so the tests then wait on list row counts or view states. The tab test installs pass-through
 * shadows so that TabHost starts its child activities, which lets the test reach each tab's list
 * through getCurrentActivity(). Rotation cases use recreate() to check that a list either loads
 * again or keeps what it already showed.
 */
package com.pellavo.android.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.pellavo.android.R;
import com.pellavo.android.Robo;
import com.pellavo.android.service.CheckCommentService;
import com.pellavo.api.Post;
import com.pellavo.api.User;
import com.pellavo.common.util.Pref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivitiesTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	private static int signup(String name) throws Exception {
		// Creating a user leaves that user signed in, so the returned id is theirs and the post()
		// calls that follow are made as them.
		User.create(SetupActivityTest.email(name), "secret1", name, null);
		return User.getCurrentUserId();
	}

	private static Post post(String content) throws Exception {
		// Saves a post with the given text and fixed remaining arguments; its author is whoever is
		// signed in.
		return Post.build(content, 10, 20, 1, "here", null, null, null, new Date()).save();
	}

	private static int rows(Activity a) {
		// Returns -1 while no adapter is set, so a wait for a row count cannot pass before the
		// list exists.
		return ((ListActivity) a).getListAdapter() == null ? -1 : ((ListActivity) a).getListAdapter().getCount();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Pass-through shadows, so that a TabHost starts its tabs' activities as on a device. */
	@Implements(TabHost.class) public static class RealTabHost extends ShadowViewGroup { }
	@Implements(TabHost.TabSpec.class) public static class RealTabSpec { }
	/**
	 * Each pass-through shadow extends the shadow of the real parent class, following Android's
	 * own hierarchy.
	 */
	@Implements(ActivityGroup.class) public static class RealActivityGroup extends ShadowActivity { }
	/**
	 * RealTabActivity extends RealActivityGroup, just as TabActivity extends ActivityGroup.
	 */
	@Implements(TabActivity.class) public static class RealTabActivity extends RealActivityGroup { }

	/** SDK 35's launch path asks this with a null system context; no intent here is a sandbox's. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSandboxActivities {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			// Always returning false sends every launch in these tests down the normal activity
			// path.
			return false;
		}
	}

	/** The profile drops a field emptied by an edit; each tab's list loads and refreshes; clear_unread opens the engaged tab, which clears count and notification. */
	@Test
	@Config(shadows = { RealTabHost.class, RealTabSpec.class, RealActivityGroup.class, RealTabActivity.class, NoSandboxActivities.class })
	public void myProfileTabs() throws Exception {
		Robo.service();
		signup("Other");
		Post other1 = post("other one"), other2 = post("other two");
		signup("Mia");
		post("mine");
		other1.subscribe();
		// An unread count of 3 and a notification under the service's id are seeded, so opening
		// with clear_unread can be seen resetting both.
		Pref.get(ctx).edit().putInt("update_service.unread_count", 3).commit();
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(CheckCommentService.NOTIFICATION_ID, new Notification());

		// A bio is set first so the profile shows it; emptying it later must hide that view.
		User.update(null, null, null, null, null, "Hi", null, null);
		MyActivity m = Robolectric.setupActivity(MyActivity.class);
		assertEquals("my_posts", m.getTabHost().getCurrentTabTag());
		Robo.until(() -> m.findViewById(R.id.textview_bio).getVisibility() == View.VISIBLE);
		User.update(null, null, null, null, null, "", null, null);	// the bio emptied on the edit screen
		m.findViewById(R.id.button_edit).performClick();
		ShadowActivity sm = Shadow.extract(m);
		// Returning RESULT_OK from the edit screen makes the profile reload, which drops the
		// emptied bio.
		sm.receiveResult(sm.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		Robo.until(() -> m.findViewById(R.id.textview_bio).getVisibility() == View.GONE);
		// The current tab is my_posts, whose list starts with one row for Mia's own post.
		final Activity mine = m.getCurrentActivity();
		Robo.until(() -> rows(mine) == 1);
		post("mine again");
		// Refresh must fetch again, so the post added after loading appears as a second row.
		shadowOf(mine).clickMenuItem(R.id.menu_item_refresh);
		Robo.until(() -> rows(mine) == 2);

		final MyActivity a = Robolectric.buildActivity(MyActivity.class,
				new Intent(ctx, MyActivity.class).putExtra("clear_unread", true)).setup().get();
		// clear_unread opens the engaged tab instead of the default my_posts.
		assertEquals("engaged_posts", a.getTabHost().getCurrentTabTag());
		Robo.until(() -> "Mia".equals(text(a, R.id.textview_name)));
		final Activity engaged = a.getCurrentActivity();
		Robo.until(() -> rows(engaged) == 3);	// her own two posts, and the other one
		// Opening the engaged tab resets the stored count to 0 and cancels the notification.
		assertEquals(0, Pref.get(ctx).getInt("update_service.unread_count", -1));
		assertEquals(0, shadowOf(nm).size());
		// Subscribing to one more post and refreshing adds it as a fourth row.
		other2.subscribe();
		shadowOf(engaged).clickMenuItem(R.id.menu_item_refresh);
		Robo.until(() -> rows(engaged) == 4);
	}

	/** A rotation while my posts still load fetches them again for the new screen. */
	@Test
	public void myPostsRotatedWhileLoadingLoadAgain() throws Exception {
		Robo.service();
		signup("Rita");
		post("mine");
		// Tasks are held through setup and recreate, so the first screen's load is still pending
		// when the second screen appears. Running the tasks afterwards must still fill the new
		// screen's list.
		List<Runnable> held = Robo.holdTasks();
		final MyPostsActivity b = Robolectric.buildActivity(MyPostsActivity.class).setup().recreate().get();
		for (Runnable r : new ArrayList<Runnable>(held)) r.run();
		Robo.until(() -> b.getListView().getCount() == 1);
	}

	/** The form shows the profile; a save sends every field and finishes OK; change avatar opens the avatar page. */
	@Test
	public void editProfileLoadsSavesAndOpensAvatarPage() throws Exception {
		Robo.service();
		int id = signup("Eve");
		// These values are stored before the form opens, and the form must show them in its
		// fields.
		User.update(null, null, null, "Oslo", null, null, 30, true);
		final EditProfileActivity a = Robolectric.setupActivity(EditProfileActivity.class);
		// The name field fills asynchronously, so the other fields are checked only once it
		// appears.
		Robo.until(() -> "Eve".equals(((EditText) a.findViewById(R.id.edit_text_name)).getText().toString()));
		assertEquals("Oslo", ((EditText) a.findViewById(R.id.edit_text_location)).getText().toString());
		assertEquals(R.id.radio_male, ((RadioGroup) a.findViewById(R.id.radio_group_gender)).getCheckedRadioButtonId());
		assertEquals(3, ((Spinner) a.findViewById(R.id.spinner_yob)).getSelectedItemPosition());

		String mail = SetupActivityTest.email("eve2");
		((RadioGroup) a.findViewById(R.id.radio_group_gender)).check(R.id.radio_female);
		((Spinner) a.findViewById(R.id.spinner_yob)).setSelection(5);
		((EditText) a.findViewById(R.id.edit_text_email)).setText(mail);
		((EditText) a.findViewById(R.id.edit_text_password)).setText("newpass");
		((EditText) a.findViewById(R.id.edit_text_name)).setText("Eva");
		((EditText) a.findViewById(R.id.edit_text_location)).setText("Bergen");
		((EditText) a.findViewById(R.id.edit_text_website)).setText("http://eva.example");
		((EditText) a.findViewById(R.id.edit_text_bio)).setText("Hi");
		// The save sends every field, including the new email and password, as the later sign-in
		// proves.
		a.findViewById(R.id.saveButton).performClick();
		Robo.until(a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		User.signout();
		assertTrue(User.signin(mail, "newpass"));
		User u = User.find(id);
		// Spinner position 5 is read back as yob 50, and the female radio as gender false.
		assertEquals("Eva/Bergen/http://eva.example/Hi/50/false", u.getName() + "/" + u.getLocation() + "/"
				+ u.getWebsite() + "/" + u.getBio() + "/" + u.getYob() + "/" + u.getGender());

		EditProfileActivity b = Robolectric.setupActivity(EditProfileActivity.class);
		b.findViewById(R.id.button_change_avatar).performClick();
		Intent next = shadowOf(b).getNextStartedActivity();
		assertEquals(WebsiteActivity.class.getName(), next.getComponent().getClassName());
		WebsiteActivity w = Robolectric.buildActivity(WebsiteActivity.class, next).setup().get();
		// The avatar page loads the service's avatar address for this user's id.
		assertEquals("http://service.example:80/users/" + id + "/avatar",
				shadowOf((WebView) w.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	/** Another user's profile and recent posts, kept through a rotation; a tapped post opens the post screen. */
	@Test
	public void userProfileOpensPost() throws Exception {
		Robo.service();
		int id = signup("Ugo");
		Post p = post("ugo's post");
		// The profile is opened signed out, as another user would see it.
		User.signout();
		ActivityController<UserActivity> c = Robolectric.buildActivity(UserActivity.class,
				new Intent(ctx, UserActivity.class).putExtra("id", id)).setup();
		Robo.until(() -> rows(c.get()) == 1);
		final UserActivity a = c.recreate().get();	// a rotation keeps what was shown
		// The row count is read at once rather than waited for, so the recreated screen must
		// already hold the list.
		assertEquals(1, rows(a));
		assertEquals("Ugo", text(a, R.id.textview_name));
		shadowOf(a.getListView()).performItemClick(0);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ViewPostActivity.class.getName(), next.getComponent().getClassName());
		// The tapped post's id is passed in the id extra.
		assertEquals(p.getId(), next.getIntExtra("id", 0));
	}
}
