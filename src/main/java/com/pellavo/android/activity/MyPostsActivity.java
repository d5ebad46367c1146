/*
 * Lists the posts the current user has created, kept in the application object as the my-posts
 * list. onCreate binds a PostAdapter to that list and starts FetchMyPostsTask unless the activity
 * is recreated after a configuration change. The task calls Post.myPosts() off the UI thread and
 * reports a RestException as a toast. On success it stores the list in the application and
 * notifies the adapter. Tapping a post opens ViewPostActivity, and a positive show_post_id coming
 * back is passed to this activity's caller as the list closes.
 */
package com.pellavo.android.activity;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.pellavo.android.R;
import com.pellavo.android.PellaVoApplication;
import com.pellavo.api.Post;
import com.pellavo.api.RestException;
import com.pellavo.common.view.PostAdapter;
import com.pellavo.common.view.UIUtilities;

import java.util.List;

/**
 * Post My Posts Activity
 * 
 */
public class MyPostsActivity extends ListActivity {

    private static final String TAG = MyPostsActivity.class.toString();

    private ProgressDialog mProgressDialog;
    private PostAdapter mPostsAdapter;
    /**
     * Most recent task from doFetchMyPosts, read by onRetainNonConfigurationInstance and cancelled
     * in onDestroy.
     */
    private FetchMyPostsTask mFetchMyPostsTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_posts);

        // Rows appear at once from the stored list, so a recreated activity shows posts without
        // fetching.
        mPostsAdapter = new PostAdapter(this, ((PellaVoApplication) getApplication()).getMyPosts());
        setListAdapter(mPostsAdapter);

        /*
         * On first launch, retrieve my posts; otherwise use earlier ones
         */
        Object data = getLastNonConfigurationInstance();
        if (data == null) {
            doFetchMyPosts();
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Any non-null object marks the restart for onCreate. While the fetch still runs, null
        // lets the new screen fetch again, as this one's fetch is cancelled in onDestroy.
        return (mFetchMyPostsTask == null || mFetchMyPostsTask.getStatus() == AsyncTask.Status.FINISHED) ? 0 : null;
    }

    @Override
    protected void onDestroy() {
        if (mFetchMyPostsTask != null) {
            // A cancelled task skips onPostExecute, so it will not write to the application or
            // this adapter after destruction.
            mFetchMyPostsTask.cancel(true);
        }
        hideWaitingDialog();
        super.onDestroy();
    }

    private void refresh() {
        // Only the adapter is notified; the unread counter and notification are left alone.
        mPostsAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.profile, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        case R.id.menu_item_refresh:
            // The refresh menu item starts a new fetch with the waiting dialog.
            doFetchMyPosts();
            break;
        default:
            handled = super.onMenuItemSelected(featureId, item);
        }
        return handled;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Post clickedPost = mPostsAdapter.getItem(position);
        int postId = clickedPost.getId();
        // The request code is the post id; onActivityResult ignores it.
        startActivityForResult(
                new Intent(MyPostsActivity.this, ViewPostActivity.class).putExtra("id", postId),
                postId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        /*
         * If user clicked on a child post, it should be transfered to previous
         * one to show (MyPosts or NearbyPosts)
         */
        if (data != null && data.getIntExtra("show_post_id", 0) > 0) {
            // show_post_id defaults to 0 when absent, so only a positive id forwards the intent
            // and finishes.
            setResult(RESULT_OK, data);
            finish();
            /*
             * Otherwise just refresh
             */
        } else if (mPostsAdapter != null) {
            // Redraws rows from current data; nothing is fetched.
            mPostsAdapter.notifyDataSetChanged();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showWaitingDialog() {
        // Dialog exceptions are logged and swallowed so they do not abort the fetch.
        try {
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(MyPostsActivity.this);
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
            if ((mProgressDialog != null) && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        } catch (Exception e) {
            Log.e(TAG, "error when hide loading progress", e);
        }
    }

    /**
     * Fire off task to retrieve all created posts.
     * 
     */
    private void doFetchMyPosts() {
        // execute calls onPreExecute before returning, so the dialog shows before the background
        // call starts.
        mFetchMyPostsTask = (FetchMyPostsTask) new FetchMyPostsTask().execute();
    }

    private class FetchMyPostsTask extends AsyncTask<Void, RestException, List<Post>> {
        @Override
        protected void onPreExecute() {
            showWaitingDialog();
        }

        @Override
        protected List<Post> doInBackground(Void... params) {
            List<Post> result = null;
            try {
                // Worker thread; a RestException leaves the result null.
                result = Post.myPosts();
            } catch (RestException e) {
                Log.e(TAG, e.getMessage(), e.getCause());
                // Sent through the progress channel so the toast is made on the UI thread.
                publishProgress(e);
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(RestException... e) {
            if (e.length > 0) {
                UIUtilities.showToast(MyPostsActivity.this, e[0]);
            }
        }

        @Override
        protected void onPostExecute(List<Post> myPosts) {
            // On failure the previous list stays; the dialog is hidden either way.
            if (myPosts != null) {
                ((PellaVoApplication) getApplication()).setMyPosts(myPosts);
                refresh();
            }
            hideWaitingDialog();
        }
    }

}
