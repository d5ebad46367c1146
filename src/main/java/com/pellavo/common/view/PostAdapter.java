/*
 * Binds a list of posts to list rows, inflating a row only when no recycled view is offered, and
 * caches the row's child views in a ViewHolder stored as the view's tag. Each row shows the post's
 * marker bitmap from the application and its author with the relative update time. Each optional
 * field (content, address, image, play overlay and the three counters) is then either made visible
 * with its value or set to gone.
 */
package com.pellavo.common.view;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellavo.android.R;
import com.pellavo.android.PellaVoApplication;
import com.pellavo.api.Post;
import com.pellavo.common.util.ImageDrawableLoader;

import java.util.List;

public class PostAdapter extends ArrayAdapter<Post> {

    static class ViewHolder {
        TextView content;
        TextView counter;
        TextView info1;
        TextView info2;
        TextView likes;
        TextView dislikes;
        ImageView image;
        ImageView marker;
        ImageView play_overlay;
    }

    private Activity mContext;
    private LayoutInflater mLayoutInflater;
    private ImageDrawableLoader mImageLoader;

    public PostAdapter(Activity context, List<Post> posts) {
        // The resource id 0 is never used, because getView inflates its own layout.
        super(context, 0, posts);
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mImageLoader = new ImageDrawableLoader(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        Post post = getItem(position);
        if (convertView == null) {
            // Inflating against the parent without attaching it gives the row its layout
            // parameters from the list.
            convertView = mLayoutInflater.inflate(R.layout.list_posts_item,
                    parent, false);
            holder = new ViewHolder();
            holder.marker = (ImageView) convertView
                    .findViewById(R.id.imageview_post_marker);
            holder.content = (TextView) convertView
                    .findViewById(R.id.textview_post_content);
            holder.info1 = (TextView) convertView
                    .findViewById(R.id.textview_post_info1);
            holder.info2 = (TextView) convertView
                    .findViewById(R.id.textview_post_info2);
            holder.image = (ImageView) convertView
                    .findViewById(R.id.imageview_post_image);
            holder.counter = (TextView) convertView
                    .findViewById(R.id.textview_post_comments_count);
            holder.play_overlay = (ImageView) convertView
                    .findViewById(R.id.imageview_play_overlay);
            holder.likes = (TextView) convertView
                    .findViewById(R.id.textview_likes);
            holder.dislikes = (TextView) convertView
                    .findViewById(R.id.textview_dislikes);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Every field below is set in both branches, because a recycled row still shows the
        // previous post's values and visibility.
        holder.marker.setImageBitmap(((PellaVoApplication) mContext.getApplication())
                .getMarker(post.getMarkerId()));

        // Null and empty content both hide the text view; the address below follows the same rule.
        if (post.getContent() != null && post.getContent().length() > 0) {
            holder.content.setVisibility(View.VISIBLE);
            holder.content.setText(post.getContent());
        } else {
            holder.content.setVisibility(View.GONE);
        }

        // Renders the author name in bold, then " @ ", then the relative time built from the
        // post's update time.
        holder.info1
                .setText(Html.fromHtml(String
                        .format("<b>%s</b> @ %s",
                                post.getUser().getName(),
                                TextUtilities.getRelativeTime(post
                                        .getUpdatedAt()
                                        .getTime()))));

        if (post.getAddress() != null && post.getAddress().length() > 0) {
            holder.info2.setText(post.getAddress());
            holder.info2.setVisibility(View.VISIBLE);
        } else {
            holder.info2.setVisibility(View.GONE);
        }

        if (post.hasMedia()) {
            holder.image.setVisibility(View.VISIBLE);
            // The loader fills the thumbnail into this view and also receives the unknown_image
            // resource.
            mImageLoader.displayImage(post.getImageThumb(), holder.image,
                    R.drawable.unknown_image);
        } else {
            holder.image.setVisibility(View.GONE);
        }

        // The play overlay does not depend on hasMedia, so it shows for any playable post.
        if (post.isPlayable()) {
            holder.play_overlay.setVisibility(View.VISIBLE);
        } else {
            holder.play_overlay.setVisibility(View.GONE);
        }
        // A count of zero hides the badge instead of showing 0; dislikes and comments follow the
        // same rule.
        if (post.getLikesCount() > 0) {
            holder.likes.setText(String.valueOf(post.getLikesCount()));
            holder.likes.setVisibility(View.VISIBLE);
        } else {
            holder.likes.setVisibility(View.GONE);
        }
        if (post.getDislikesCount() > 0) {
            holder.dislikes.setText(String.valueOf(post.getDislikesCount()));
            holder.dislikes.setVisibility(View.VISIBLE);
        } else {
            holder.dislikes.setVisibility(View.GONE);
        }
        if (post.getCommentsCount() > 0) {
            holder.counter.setVisibility(View.VISIBLE);
            holder.counter.setText(String.valueOf(post.getCommentsCount()));
        } else {
            holder.counter.setVisibility(View.GONE);
        }

        return convertView;
    }

}
