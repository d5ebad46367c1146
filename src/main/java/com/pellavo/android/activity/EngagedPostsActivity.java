/*
 * Shows the list of posts the current user is engaged with, kept in the application object so the
 * list survives a screen restart. onCreate binds a PostAdapter to the application's engaged-post
 * list. It starts FetchEngagedPostsTask unless the activity is being recreated after a
 * configuration change. The task shows the waiting dialog and loads posts off the UI thread,
 * reporting any RestException as a toast. On success it stores the list in the application and
 * calls refresh, which also clears the unread counter and the comment notification. Tapping a post
 * opens ViewPostActivity, and a returned show_post_id is passed up as this screen finishes.
 */
package com.pellavo.android.activity;

import android.app.ListActivity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.pellavo.android.service.CheckCommentService;
import com.pellavo.api.Post;
import com.pellavo.api.RestException;
import com.pellavo.common.view.PostAdapter;
import com.pellavo.common.view.UIUtilities;

import java.util.List;

/**
 * Post Engaged Activity
 * 
 */
public class EngagedPostsActivity extends ListActivity {

    private static final String TAG = EngagedPostsActivity.class.toString();

    /**
     * Created lazily by showWaitingDialog and reused; hideWaitingDialog dismisses it when the
     * fetch ends or the activity is destroyed.
     */
    private ProgressDialog mProgressDialog;
    private PostAdapter mPostsAdapter;
    /**
     * Latest task started by doFetchEngagedPosts; onDestroy cancels it and
     * onRetainNonConfigurationInstance checks whether it has finished.
     */
    private FetchEngagedPostsTask mFetchEngagedPostsTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_posts);

        // The adapter shows the application's stored engaged posts at once, so a recreated screen
        // has rows without fetching.
        mPostsAdapter = new PostAdapter(this, ((PellaVoApplication) getApplication())
                .getEngagedPosts());
        setListAdapter(mPostsAdapter);

        /*
         * On first launch, retrieve engaged posts; otherwise use earlier ones
         */
        Object data = getLastNonConfigurationInstance();
        if (data == null) {
            doFetchEngagedPosts();
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Any non-null object marks the restart for onCreate. While the fetch still runs, null
        // lets the new screen fetch again, as this one's fetch is cancelled in onDestroy.
        return (mFetchEngagedPostsTask == null || mFetchEngagedPostsTask.getStatus() == AsyncTask.Status.FINISHED) ? 0 : null;
    }

    @Override
    protected void onDestroy() {
        if (mFetchEngagedPostsTask != null) {
            // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so it never writes
            // to this destroyed activity's adapter or preferences.
            mFetchEngagedPostsTask.cancel(true);
        }
        // Dismissing here keeps the dialog from outliving its window when the activity goes away
        // mid-fetch.
        hideWaitingDialog();
        super.onDestroy();
    }

    private void refresh() {
        mPostsAdapter.notifyDataSetChanged();
        /*
         * Clear num of unread
         */
        SharedPreferences pref = getSharedPreferences("PellaVo", MODE_PRIVATE);
        // Opening the engaged list counts as reading: the unread count in the PellaVo preferences
        // becomes 0, the check time becomes now, and then the notification posted under
        // CheckCommentService.NOTIFICATION_ID is removed.
        pref.edit()
                .putInt("update_service.unread_count", 0)
                .putLong("update_service.last_update_check", System.currentTimeMillis())
                .commit();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                .cancel(CheckCommentService.NOTIFICATION_ID);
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
            // The refresh menu item re-runs the whole fetch, showing the waiting dialog again.
            doFetchEngagedPosts();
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
        // The post id doubles as the request code; onActivityResult ignores it and decides only
        // from the returned intent.
        startActivityForResult(
                new Intent(EngagedPostsActivity.this, ViewPostActivity.class).putExtra("id",
                        postId), postId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        /*
         * If user clicked on a child post, it should be transfered to previous
         * one to show (MyPosts or NearbyPosts)
         */
        if (data != null && data.getIntExtra("show_post_id", 0) > 0) {
            // The extra defaults to 0 when absent, so only a positive id forwards the whole intent
            // to this activity's caller and closes the list.
            setResult(RESULT_OK, data);
            finish();
            /*
             * Otherwise just refresh
             */
        } else if (mPostsAdapter != null) {
            // Only redraws rows from the adapter's current data; nothing is fetched.
            mPostsAdapter.notifyDataSetChanged();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showWaitingDialog() {
        // Exceptions from building or showing the dialog are logged and swallowed, so they never
        // stop the fetch.
        try {
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(EngagedPostsActivity.this);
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
     * Fire off task to retrieve engaged posts.
     * 
     */
    private void doFetchEngagedPosts() {
        // execute calls onPreExecute on this thread before returning, so the dialog is up before
        // the background call begins.
        mFetchEngagedPostsTask = (FetchEngagedPostsTask) new FetchEngagedPostsTask().execute();
    }

    private class FetchEngagedPostsTask extends AsyncTask<Void, RestException, List<Post>> {
        @Override
        protected void onPreExecute() {
            showWaitingDialog();
        }

        @Override
        protected List<Post> doInBackground(Void... params) {
            List<Post> result = null;
            try {
                // Runs on a worker thread; on a RestException the result stays null.
                result = Post.subscribedPosts();
            } catch (RestException e) {
                Log.e(TAG, e.getMessage(), e.getCause());
                // doInBackground cannot touch views, so the error goes to onProgressUpdate, which
                // runs on the UI thread and shows the toast.
                publishProgress(e);
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(RestException... e) {
            if (e.length > 0) {
                UIUtilities.showToast(EngagedPostsActivity.this, e[0]);
            }
        }

        @Override
        protected void onPostExecute(List<Post> engagedPosts) {
            // A null list from a failed request leaves the stored posts and the unread count as
            // they were; the dialog is hidden either way.
            if (engagedPosts != null) {
                ((PellaVoApplication) getApplication()).setEngagedPosts(engagedPosts);
                refresh();
            }
            hideWaitingDialog();
        }
    }

}
