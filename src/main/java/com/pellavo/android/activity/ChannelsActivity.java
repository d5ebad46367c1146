/*
 * Lists the channels so the user can switch the current one. The adapter wraps the application's
 * shared channel list directly. When that list is empty, a background task fetches all channels
 * and stores them through setChannels, which refills that same list, and then notifies the
 * adapter. Picking an active channel saves it as current and finishes with RESULT_OK; an inactive
 * one only shows an alert, and a cancelable progress dialog covers the fetch.
 */
package com.pellavo.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.pellavo.android.R;
import com.pellavo.android.PellaVoApplication;
import com.pellavo.api.Channel;
import com.pellavo.api.RestException;
import com.pellavo.common.util.ImageDrawableLoader;
import com.pellavo.common.view.UIUtilities;

import java.util.List;

public class ChannelsActivity extends ListActivity {
	private static final String TAG = ChannelsActivity.class.getSimpleName();

	private ChannelAdapter mAdapter;
	private ProgressDialog mProgressDialog;
	
	private GoogleAnalyticsTracker tracker; 
	
	/**
	 * Id of the managed dialog built in onCreateDialog.
	 */
	private static final int DIALOG_INACTIVE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		tracker = GoogleAnalyticsTracker.getInstance();
	    tracker.start("UA-XXXXXXXX-X", this);
	    
		setupViews();
		
		tracker.trackPageView("/channels");
	    tracker.dispatch();
	}

	@Override
	protected void onDestroy() {
		// Dismissing here keeps a still-visible progress dialog from outliving the activity
		// window.
		hideWaitingDialog();
		tracker.stop();
		tracker = null;
		super.onDestroy();
	}
	
	private void setupViews() {
		setContentView(R.layout.list_channels);

		// The current channel id is read once here, so the check mark reflects the channel that
		// was current when the screen opened.
		setListAdapter(mAdapter = new ChannelAdapter(this, ((PellaVoApplication) getApplication()).getChannels(),
				((PellaVoApplication) getApplication()).getCurrentChannel().getId()));
		// An empty list means the channels were never loaded or have expired in the application,
		// so they are fetched again.
		if (mAdapter.getCount() == 0) {
			doFetchChannels();
		}
	}


	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		Channel newChannel = mAdapter.getItem(position);
		// Only active channels can become current; RESULT_OK tells the calling screen that the
		// channel changed.
		if (newChannel.isActive()) {
			((PellaVoApplication) getApplication()).setCurrentChannel(mAdapter.getItem(position));
			setResult(RESULT_OK);
			finish();
		} else {
			showDialog(DIALOG_INACTIVE);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// The managed-dialog mechanism calls this once per id and reuses the built dialog on later
		// showDialog calls.
		switch (id) {
		case DIALOG_INACTIVE:
			dialog = new AlertDialog.Builder(this).setMessage(R.string.dialog_inactive_channel_message)
					.setCancelable(true).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					}).create();
			break;
		}
		return dialog;
	}
	
	// - - - - - - - - - - START COMMON REUSABLE CODE - - - - - - - - - - 
	private void showWaitingDialog() {
		try {
			// The dialog is created once and reused; a failure to show it is only logged.
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(this);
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
			// Does nothing when no dialog was ever created or it is already hidden.
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		} catch (Exception e) {
			Log.e(TAG, "error when hide loading progress", e);
		}
	}

	private static class ChannelAdapter extends ArrayAdapter<Channel> {
		private LayoutInflater mLayoutInflater;
		private ImageDrawableLoader mImageLoader;
		private int mChannelId;

		public ChannelAdapter(Context c, List<Channel> channels, int currentChannelId) {
			super(c, 0, channels);
			mLayoutInflater = LayoutInflater.from(c);
			mImageLoader = new ImageDrawableLoader(c);
			mChannelId = currentChannelId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Channel c = getItem(position);
			ViewHolder holder;
			// Recycled rows reuse the ViewHolder stored as the view tag, which avoids repeated
			// findViewById calls.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.list_channels_item, parent, false);
				holder = new ViewHolder();
				holder.logo = (ImageView) convertView.findViewById(R.id.imageview_channel_logo);
				holder.description = (TextView) convertView.findViewById(R.id.textview_channel_description);
				holder.name = (TextView) convertView.findViewById(R.id.textview_channel_name);
				holder.check = (ImageView) convertView.findViewById(R.id.imageview_check);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.name.setText(c.getName());
			holder.description.setText(c.getDescription());
			// INVISIBLE keeps the check mark's space, so rows line up whether or not they are
			// current.
			holder.check.setVisibility((c.getId() == mChannelId) ? View.VISIBLE : View.INVISIBLE);
			mImageLoader.displayImage(c.getLogo(), holder.logo, R.drawable.unknown_image);
			return convertView;
		}

		static class ViewHolder {
			ImageView logo, check;
			TextView name, description;
		}
	}

	private void doFetchChannels() {
		new FetchChannelsTask().execute();
	}

	private class FetchChannelsTask extends AsyncTask<Void, RestException, List<Channel>> {
		@Override
		protected void onPreExecute() {
			showWaitingDialog();
		}

		@Override
		protected List<Channel> doInBackground(Void... p) {
			List<Channel> data = null;
			try {
				// A failed request yields null, and the exception goes to the UI thread through
				// publishProgress so it can be shown as a toast.
				data = Channel.all();
			} catch (RestException e) {
				Log.e(TAG, e.getMessage(), e.getCause());
				publishProgress(e);
			}
			return data;
		}

		@Override
		protected void onProgressUpdate(RestException... e) {
			if (e.length > 0) {
				UIUtilities.showToast(ChannelsActivity.this, e[0]);
			}
		}

		@Override
		protected void onPostExecute(List<Channel> result) {
			// A null or empty result leaves the shared list empty, so the next opening fetches
			// again; the dialog is hidden in either case.
			if (result != null && result.size() > 0) {
				((PellaVoApplication) getApplication()).setChannels(result);
				mAdapter.notifyDataSetChanged();
			}
			hideWaitingDialog();
		}
	}

}
