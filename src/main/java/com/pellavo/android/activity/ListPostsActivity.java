/*
 * Shows the posts the application is currently displaying as a list, and hands a chosen post back
 * to the map. onCreate wraps PellaVoApplication.getDisplayingPosts in a PostAdapter. A tap opens
 * ViewPostActivity for a result. onActivityResult then either forwards a show_post_id result to
 * this activity's caller and finishes, or redraws the rows.
 */
package com.pellavo.android.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.pellavo.android.R;
import com.pellavo.android.PellaVoApplication;
import com.pellavo.api.Post;
import com.pellavo.common.view.PostAdapter;

/**
 * Lists the posts shown on the map.
 * 
 */
public class ListPostsActivity extends ListActivity {

    /**
     * Set in onCreate and read on every tap and returned result, so those callbacks rely on
     * onCreate having run first.
     */
    private PostAdapter mPostsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_posts);

        mPostsAdapter = new PostAdapter(this, ((PellaVoApplication) getApplication())
                .getDisplayingPosts());
        setListAdapter(mPostsAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.listpost, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        // The map item only closes this list; no result is set, so the caller receives
        // RESULT_CANCELED.
        case R.id.menu_item_map:
            finish();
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
        // The post id doubles as the request code; onActivityResult ignores it and looks only at
        // the returned data.
        startActivityForResult(
                new Intent(ListPostsActivity.this, ViewPostActivity.class).putExtra("id", postId),
                postId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        /*
         * A post to show on the map is passed up to the map
         */
        if (data != null && data.getIntExtra("show_post_id", 0) > 0) {
            // A positive id such as 7 sends the same intent up so the map can open that post; a
            // missing extra reads as 0 and counts as nothing to show.
            setResult(RESULT_OK, data);
            finish();
        } else {
            // Otherwise the viewed post may have changed, so the rows are redrawn from the
            // adapter's data.
            mPostsAdapter.notifyDataSetChanged();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
