/*
 * Shows the current user's profile header above two tabs, which host MyPostsActivity and
 * EngagedPostsActivity as child activities. onCreate builds the tabs and opens the engaged tab
 * when the starting intent has clear_unread set. It then starts FetchUserProfileTask for
 * User.getCurrentUserId(), and display writes the fetched user into the header views. The Edit
 * button opens EditProfileActivity, and a RESULT_OK from it runs the same fetch again. An
 * analytics tracker is started in onCreate, records one page view, and is stopped in onDestroy.
 */
package com.pellavo.android.activity;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.pellavo.android.R;
import com.pellavo.api.RestException;
import com.pellavo.api.User;
import com.pellavo.common.util.ImageDrawableLoader;
import com.pellavo.common.util.Pref;
import com.pellavo.common.view.UIUtilities;

public class MyActivity extends TabActivity {

	private static final String TAG = MyActivity.class.toString();

	/**
	 * Fills the avatar ImageView in display.
	 */
	private ImageDrawableLoader mImageLoader;
	private ProgressDialog mProgressDialog;

	private GoogleAnalyticsTracker tracker;

	/**
	 * Request code for EditProfileActivity, matched in onActivityResult.
	 */
	private static final int ACTIVITY_EDIT_PROFILE = 1;

	/**
	 * Tab tags; setCurrentTabByTag picks a tab by these strings.
	 */
	private static final String MY_POSTS_TAB = "my_posts";
	private static final String ENGAGED_POSTS_TAB = "engaged_posts";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mImageLoader = new ImageDrawableLoader(this);
		
		tracker = GoogleAnalyticsTracker.getInstance();
	    tracker.start("UA-XXXXXXXX-X", this);

		setContentView(R.layout.my_profile);
		Button edit = (Button) findViewById(R.id.button_edit);
		edit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(
						MyActivity.this, EditProfileActivity.class),
						ACTIVITY_EDIT_PROFILE);
			}
		});

		final TabHost tabHost = getTabHost();

		// Each tab's content is an intent, so the tab runs that activity as a child inside this
		// one.
		tabHost.addTab(tabHost.newTabSpec(MY_POSTS_TAB).setIndicator(
				getString(R.string.my_posts_activity_label),
				getResources().getDrawable(R.drawable.ic_tab_my_posts))
				.setContent(
						new Intent(MyActivity.this, MyPostsActivity.class)));
		tabHost.addTab(tabHost.newTabSpec(ENGAGED_POSTS_TAB).setIndicator(
				getString(R.string.engaged_posts_activity_label),
				getResources().getDrawable(R.drawable.ic_tab_engaged_posts))
				.setContent(
						new Intent(MyActivity.this, EngagedPostsActivity.class)));

		// Without the extra, the first tab added, my posts, stays current.
		if(getIntent().getBooleanExtra("clear_unread", false)) {
			tabHost.setCurrentTabByTag(ENGAGED_POSTS_TAB);
		}
		
		// A non-positive id makes the task skip the request and return null, so the header keeps
		// its layout defaults.
		doFetchUserProfile(User.getCurrentUserId());
		
		tracker.trackPageView("/my");
	    // dispatch sends the queued page view now.
	    tracker.dispatch();
	}
	
	@Override
	protected void onDestroy() {
		// Dismisses a dialog left by an unfinished profile fetch before the window goes away.
		hideWaitingDialog();
		tracker.stop();
	    tracker = null;
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the edit-profile request is handled; any other code just reaches the superclass.
		switch(requestCode) {
		case(ACTIVITY_EDIT_PROFILE):
			if (resultCode == RESULT_OK) {
				/*
				 * Fetch user info again, because it may contain new image.
				 */
				doFetchUserProfile(User.getCurrentUserId());
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showWaitingDialog() {
		try {
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(MyActivity.this);
				mProgressDialog.setMessage(getString(R.string.wait));
				mProgressDialog.setCancelable(true);
			}
			mProgressDialog.show();
		} catch (Exception e) {
			Log.e(TAG, "error when show loading progress", e);
		}
	}

	private void hideWaitingDialog() {
		try {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		} catch (Exception e) {
			Log.e(TAG, "error when hide loading progress", e);
		}
	}

	/**
	 * Fire off task to retrieve user profile.
	 * 
	 * @param uid
	 *            User id
	 */
	private void doFetchUserProfile(int uid) {
		new FetchUserProfileTask().execute(uid);
	}

	private class FetchUserProfileTask extends AsyncTask<Integer, RestException, User> {

		private int uid;

		@Override
		protected void onPreExecute() {
			showWaitingDialog();
		}

		@Override
		protected User doInBackground(Integer... id) {
			User result = null;
			try {
				// Only the first argument is read; a uid of 0 or below returns null without
				// calling User.find.
				uid = id[0];
				if (uid > 0) {
					result = User.find(uid);
				}
			} catch (RestException e) {
				Log.e(TAG, e.getMessage(), e.getCause());
				// The error is routed to onProgressUpdate so the toast is made on the UI thread;
				// the null result then leaves the shown profile unchanged.
				publishProgress(e);
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(RestException... e) {
			if (e.length > 0) {
				UIUtilities.showToast(MyActivity.this, e[0]);
			}
		}

		@Override
		protected void onPostExecute(User user) {
			// Pref.saveCurrentUser and display run only after a successful fetch; the dialog is
			// hidden in both cases.
			if (user != null) {
				// Save current user
				Pref.saveCurrentUser(MyActivity.this);
				display(user);
			}
			hideWaitingDialog();
		}

	}

	/**
	 * Location, website and bio views are made visible only when their value is non-empty, and
	 * hidden again when it is emptied. The website is passed twice to its format string.
	 */
	private void display(User u) {
		// The name is set as plain text, while score, location, website and bio go through string
		// resources rendered by Html.fromHtml, so markup in those formats is shown styled.
		mImageLoader.displayImage(u.getAvatar(),
				(ImageView) findViewById(R.id.imageview_avatar));

		((TextView) findViewById(R.id.textview_name)).setText(u.getName());
		
		((TextView) findViewById(R.id.textview_score)).setText(Html.fromHtml(
                getString(R.string.user_score_text, u.getScore())));
		
		// An empty string counts the same as null here, hiding the row.
		if(u.getLocation() != null
				&& u.getLocation().length() > 0) {
			((TextView) findViewById(R.id.textview_location)).setText(Html.fromHtml(
					getString(R.string.user_location_text, u.getLocation())));
			findViewById(R.id.textview_location).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.textview_location).setVisibility(View.GONE);
		}
		
		if(u.getWebsite() != null
				&& u.getWebsite().length() > 0) {
			((TextView) findViewById(R.id.textview_website)).setText(Html.fromHtml(
					getString(R.string.user_website_text, u.getWebsite(), u.getWebsite())));
			findViewById(R.id.textview_website).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.textview_website).setVisibility(View.GONE);
		}
		
		if(u.getBio() != null
				&& u.getBio().length() > 0) {
			((TextView) findViewById(R.id.textview_bio)).setText(Html.fromHtml(
					getString(R.string.user_bio_text, u.getBio())));
			findViewById(R.id.textview_bio).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.textview_bio).setVisibility(View.GONE);
		}
	}
}
