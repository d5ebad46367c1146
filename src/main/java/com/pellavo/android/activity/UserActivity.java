/*
 * Shows one user's profile header and recent posts. The user id comes from the "id" intent extra.
 * After a configuration change the profile is restored from the retained User; otherwise
 * FetchUserProfileTask loads it. display fills the header views and the list adapter. Tapping a
 * post opens ViewPostActivity, using the post id as the request code. A child result that carries
 * a positive "show_post_id" is passed up to this activity's caller, which then closes; any other
 * result refreshes the list.
 */
package com.pellavo.android.activity;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.pellavo.android.R;
import com.pellavo.api.RestException;
import com.pellavo.api.User;
import com.pellavo.common.util.ImageDrawableLoader;
import com.pellavo.common.view.PostAdapter;
import com.pellavo.common.view.UIUtilities;

public class UserActivity extends ListActivity {

  /**
   * Class.toString gives "class " followed by the fully qualified name, so this tag is longer than
   * the simple names used elsewhere.
   */
  private static final String TAG = UserActivity.class.toString();

  private ImageDrawableLoader mImageLoader;
  private ProgressDialog mProgressDialog;
  private PostAdapter mPostsAdapter;
  private User mUser;

  private GoogleAnalyticsTracker tracker;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mImageLoader = new ImageDrawableLoader(this);

    tracker = GoogleAnalyticsTracker.getInstance();
    tracker.start("UA-00000000-0", this);

    setContentView(R.layout.user_profile);

    // The id is 0 when the extra is missing. FetchUserProfileTask sends no request for it, and the
    // profile stays empty.
    int uid = getIntent().getIntExtra("id", 0);
    // After a configuration change the profile shown before is kept and not fetched again; one
    // not loaded yet is fetched.
    Object data = getLastNonConfigurationInstance();
    if (data == null) {
      doFetchUserProfile(uid);
    } else {
      display((User) data);
    }

    // For uid 42 the page path is "/users/42". It is sent on every create, including after a
    // configuration change.
    tracker.trackPageView("/users/" + uid);
    tracker.dispatch();
  }

  @Override
  protected void onDestroy() {
    hideWaitingDialog();
    tracker.stop();
    tracker = null;
    super.onDestroy();
  }

  @Override
  public Object onRetainNonConfigurationInstance() {
    // Returns null while no profile has loaded, and in that case the next instance fetches it
    // again.
    return mUser;
  }

  private void display(User u) {
    mUser = u;
    mPostsAdapter = new PostAdapter(this, u.getRecentPosts());
    setListAdapter(mPostsAdapter);

    mImageLoader.displayImage(u.getAvatar(), (ImageView) findViewById(R.id.imageview_avatar));
    ((TextView) findViewById(R.id.textview_name)).setText(u.getName());
    ((TextView) findViewById(R.id.textview_score)).setText(
      Html.fromHtml(getString(R.string.user_score_text, u.getScore()))
    );


    // Optional fields are shown only when non-empty, and their views are made VISIBLE only then.
    // User text is HTML-encoded before it is placed into the HTML resource, so "<b>x</b>" appears
    // literally instead of as bold.
    if (u.getLocation() != null && u.getLocation().length() > 0) {
      ((TextView) findViewById(R.id.textview_location)).setText(
        Html.fromHtml(getString(R.string.user_location_text, TextUtils.htmlEncode(u.getLocation())))
      );
      findViewById(R.id.textview_location).setVisibility(View.VISIBLE);
    }

    if (u.getWebsite() != null && u.getWebsite().length() > 0) {
      ((TextView) findViewById(R.id.textview_website)).setText(
        Html.fromHtml(getString(R.string.user_website_text,
          TextUtils.htmlEncode(u.getWebsite()), TextUtils.htmlEncode(u.getWebsite())))
      );
      findViewById(R.id.textview_website).setVisibility(View.VISIBLE);
    }

    if (u.getBio() != null && u.getBio().length() > 0) {
      ((TextView) findViewById(R.id.textview_bio)).setText(
        Html.fromHtml(getString(R.string.user_bio_text, TextUtils.htmlEncode(u.getBio())))
      );
      findViewById(R.id.textview_bio).setVisibility(View.VISIBLE);
    }
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);

    int clickedId = mPostsAdapter.getItem(position).getId();
    // The post id also serves as the request code, so each result identifies the post that was
    // opened.
    startActivityForResult(new Intent(this, ViewPostActivity.class)
      .putExtra("id", clickedId), clickedId);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Forwarding the child's Intent unchanged lets the "show_post_id" request travel back up past
    // this screen.
    if (data != null && data.getIntExtra("show_post_id", 0) > 0) {
      setResult(RESULT_OK, data);
      finish();
    } else if (mPostsAdapter != null) {
      mPostsAdapter.notifyDataSetChanged();
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  private void showWaitingDialog() {
    try {
      if (mProgressDialog == null) {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.wait));
        // The dialog can be cancelled. Dismissing it does not stop the fetch, and a late result is
        // still displayed.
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
      try {
        uid = id[0];
        // A uid of 0 or less returns null without any request or toast.
        if (uid > 0) {
          return User.find(uid);
        }
      } catch (RestException e) {
        // Only RestException is caught and reported. The toast comes from onProgressUpdate on the
        // UI thread.
        Log.e(TAG, e.getMessage(), e.getCause());
        publishProgress(e);
      }

      return null;
    }

    @Override
    protected void onProgressUpdate(RestException... e) {
      if (e.length > 0) {
        UIUtilities.showToast(UserActivity.this, e[0]);
      }
    }

    @Override
    protected void onPostExecute(User u) {
      if (u != null) {
        display(u);
      }
      // The dialog is hidden whether or not a user was returned.
      hideWaitingDialog();
    }
  }
}
