/*
 * Fills a popup view with one post's text, counts and thumbnail, and places it above that post's
 * marker on the map. show() does the layout on the calling thread and starts a background task for
 * the thumbnail. It cancels any earlier task so that only the latest post's image reaches the
 * view. The post last shown is kept for toString() and for passing to the tap listener.
 */
package com.pellavo.common.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.pellavo.android.R;
import com.pellavo.api.Channel;
import com.pellavo.api.Post;
import com.pellavo.common.util.ImageDrawableLoader;

public class PostPopupOverlay extends PopupOverlay {
	public interface OnTapListener {
		public boolean onTap(Post post);
	}

	private TextView mContent;
	private TextView mAddress;
	private TextView mUpdatedAt;
	private TextView mLikes;
	private TextView mDislikes;
	private TextView mComments;
	private OnTapListener mOnTapListener;
	private Post mPost;
	private ImageView mImage;
	private Context mContext;
	private ImageDrawableLoader mImageLoader;
	/**
	 * The thumbnail task currently loading, kept so that the next show() can cancel it. It is null
	 * when no load is pending.
	 */
	private LoadImageTask mLoadImageTask;
	private ImageView mPlayOverlay;

	public PostPopupOverlay(Context context, EnhancedMapView mapView) {
		super(LayoutInflater.from(context).inflate(R.layout.popup_overlay, null), mapView);
		mContext = context;
		mImageLoader = new ImageDrawableLoader(context);
		mImage = (ImageView) getPopupView().findViewById(R.id.popupImage);
		mPlayOverlay = (ImageView)getPopupView().findViewById(R.id.imageview_play_overlay);
		mContent = (TextView) getPopupView().findViewById(R.id.textview_post_content);
		mAddress = (TextView) getPopupView().findViewById(R.id.textview_post_info);
		mLikes = (TextView) getPopupView().findViewById(R.id.textview_likes);
		mDislikes = (TextView) getPopupView().findViewById(R.id.textview_dislikes);
		mComments = (TextView) getPopupView().findViewById(R.id.textview_post_comments_count);
		mUpdatedAt = (TextView) getPopupView().findViewById(R.id.textview_post_updated_at);
	}

	public void show(Post post) {
		// Loads the marker bitmap on the calling thread only to measure its height.
		BitmapDrawable marker =
				new BitmapDrawable(mContext.getResources(), mImageLoader.loadImage(Channel.getMarkerUrl(post.getMarkerId())));
		// Scales the height by the same density-times-post-scale factor that PostOverlay applies
		// to its marker, so the popup sits just above it. A 32 px bitmap at density 1.5 and scale
		// 1 gives an offset of 48.
		setUpOffset((int)(marker.getIntrinsicHeight() 
				* mContext.getResources().getDisplayMetrics().density * post.getScale()));
		setLocation(new GeoPoint(post.getLatE6(), post.getLonE6()));
		if (post.getContent() != null && post.getContent().length() > 0) {
			mContent.setText(post.getContent());
			mContent.setVisibility(View.VISIBLE);
		} else {
			mContent.setVisibility(View.GONE);
		}
		if (post.getAddress() != null && post.getAddress().length() > 0) {
			mAddress.setText(post.getAddress());
			mAddress.setVisibility(View.VISIBLE);
		} else {
			mAddress.setVisibility(View.GONE);
		}
		mUpdatedAt.setText(TextUtilities.getRelativeTime(post.getUpdatedAt().getTime()));
		if (post.hasMedia()) {
			mImage.setVisibility(View.VISIBLE);
			// The placeholder stays visible until the thumbnail arrives, and remains if loading
			// returns null.
			mImage.setImageResource(R.drawable.unknown_image);
			doLoadImage(post.getImageTiny());
		} else {
			mImage.setVisibility(View.GONE);
		}
		if (post.isPlayable()) {
			mPlayOverlay.setVisibility(View.VISIBLE);
		} else {
			mPlayOverlay.setVisibility(View.GONE);
		}
		if (post.getLikesCount() > 0) {
			mLikes.setText(String.valueOf(post.getLikesCount()));
			mLikes.setVisibility(View.VISIBLE);
		} else {
			mLikes.setVisibility(View.GONE);
		}
		if (post.getDislikesCount() > 0) {
			mDislikes.setText(String.valueOf(post.getDislikesCount()));
			mDislikes.setVisibility(View.VISIBLE);
		} else {
			mDislikes.setVisibility(View.GONE);
		}
		if (post.getCommentsCount() > 0) {
			mComments.setVisibility(View.VISIBLE);
			mComments.setText(String.valueOf(post.getCommentsCount()));
		} else {
			mComments.setVisibility(View.GONE);
		}
		// Runs after every child's text and visibility are set, so it works on the popup's final
		// content.
		layout();
		mPost = post;
	}

	public String toString() {
		return mPost.getContent();
	}

	@Override
	protected boolean onTap() {
		// A listener must be set before the popup can be tapped, because it is called without a
		// null check.
		return mOnTapListener.onTap(mPost);
	}

	public void setOnTapListener(OnTapListener onTapListener) {
		mOnTapListener = onTapListener;
	}

	private void doLoadImage(String url) {
		doCancelLoadImage();
		mLoadImageTask = (LoadImageTask) new LoadImageTask().execute(url);
	}

	private void doCancelLoadImage() {
		// A cancelled AsyncTask skips onPostExecute, so a slow earlier load cannot replace the
		// newer post's image.
		if (mLoadImageTask != null && mLoadImageTask.getStatus() != AsyncTask.Status.FINISHED) {
			mLoadImageTask.cancel(true);
		}
		mLoadImageTask = null;
	}

	private class LoadImageTask extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... params) {
			return mImageLoader.loadImage(params[0]);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				mImage.setImageBitmap(result);
				// Asks the map view to redraw so that the new bitmap appears.
				getMapView().postInvalidate();
			}
		}
	}
}
