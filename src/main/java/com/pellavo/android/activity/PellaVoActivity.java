/*
 * Splash screen that loads the channel list and each channel's marker image into the application
 * object in the background, then either asks the user to accept the terms or opens the main
 * screen. The download task sits in one field: onPause cancels an unfinished task and clears the
 * field, and onResume starts a new one only when the field is empty. A finished task is kept, so
 * the splash flow runs once. Terms acceptance is stored in private shared preferences, so the
 * dialog appears only until the user agrees. A failed download shows the error as a toast and
 * closes the screen.
 */
package com.pellavo.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.pellavo.android.R;
import com.pellavo.android.PellaVoApplication;
import com.pellavo.api.Channel;
import com.pellavo.common.util.ImageDrawableLoader;
import com.pellavo.common.view.UIUtilities;

import java.util.List;

public class PellaVoActivity extends Activity {

  private static final int DIALOG_TERMS = 100;
  private static final String TAG = PellaVoActivity.class.getSimpleName();

  private DownloadMarkersTask mDownloadMarkersTask;

  private SharedPreferences mSP;

  private ImageDrawableLoader mImageLoader;

  private GoogleAnalyticsTracker tracker;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.splash);

    tracker = GoogleAnalyticsTracker.getInstance();
    tracker.start("UA-00000000-0", this);

    mSP = getSharedPreferences("PellaVo", MODE_PRIVATE);

    mImageLoader = new ImageDrawableLoader(this);

    // The field is set here, so the onResume that always follows onCreate finds a task and does
    // not start a second download.
    doDownloadMarkers();

    tracker.trackPageView("/splash");
    tracker.dispatch();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // A download cancelled by onPause starts again.
    if (mDownloadMarkersTask == null) {
      doDownloadMarkers();
    }
  }

  @Override
  protected void onPause() {
    // The download is cancelled whenever the screen leaves the foreground, until onResume.
    cancelDownloadMarkers();
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    mImageLoader = null;
    
    cancelDownloadMarkers();

    tracker.stop();
    tracker = null;

    super.onDestroy();
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_TERMS:
        dialog = createTermsDialog();
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  private Dialog createTermsDialog() {
    // The terms page is loaded from the app's bundled assets. The dialog cannot be cancelled, so
    // the user must press one of its two buttons.
    WebView wv = new WebView(this);
    wv.loadUrl("file:///android_asset/terms.html");
    return new AlertDialog.Builder(this)
      .setTitle(R.string.dialog_terms_title)
      .setCancelable(false)
      .setIcon(R.drawable.icon)
      .setView(wv)
      .setPositiveButton(R.string.dialog_terms_yes, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
          // remember agreement
          mSP.edit().putBoolean("pellavo.terms_accepted", true).commit();
          dialog.dismiss();
          startMain();
        }
      })
      .setNegativeButton(R.string.dialog_terms_no, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // Declining stores nothing and closes the splash, so the terms dialog is shown again on
          // the next launch.
          finish();
        }
      }).create();
  }

  /**
   * The task is cancelled only if it has not finished. Clearing the field of a cancelled task makes
   * repeated calls harmless, and lets onResume start it again; a finished one is kept.
   */
  private void cancelDownloadMarkers() {
    // cancel(true) may interrupt the background thread while it is loading images.
    if (mDownloadMarkersTask != null && mDownloadMarkersTask.getStatus() != AsyncTask.Status.FINISHED) {
      mDownloadMarkersTask.cancel(true);
      mDownloadMarkersTask = null;
    }
  }

  private void doDownloadMarkers() {
    cancelDownloadMarkers();
    // execute returns the task itself, and keeping it lets onPause and onDestroy cancel it later.
    mDownloadMarkersTask = (DownloadMarkersTask) new DownloadMarkersTask().execute();
  }

  private void startMain() {
    startActivity(new Intent(this, MainActivity.class));
    // Finishing removes the splash, so Back from the main screen does not return to it.
    finish();
  }

  /**
   * Takes no input, passes any exception to the UI thread as progress, and returns whether the
   * load completed.
   */
  private class DownloadMarkersTask extends AsyncTask<Void, Exception, Boolean> {

    @Override protected Boolean doInBackground(Void... nothing) {
      try {
        final PellaVoApplication app = (PellaVoApplication) getApplication();
        // The channel list is stored before any image loads. If a later marker load throws, the
        // application keeps the list but has only the markers added so far.
        final List<Channel> channels = Channel.all();
        app.setChannels(channels);

        for (final Channel c : channels) {
          app.addMarker(c.getId(), mImageLoader.loadImage(Channel.getMarkerUrl(c.getId())));

          // channel 12 also brings the markers of channels 13 to 15
          if (c.getId() == 12) {
            app.addMarker(13, mImageLoader.loadImage(Channel.getMarkerUrl(13)));
            app.addMarker(14, mImageLoader.loadImage(Channel.getMarkerUrl(14)));
            app.addMarker(15, mImageLoader.loadImage(Channel.getMarkerUrl(15)));
          }
        }

        return true;
      } catch (Exception e) {
        Log.e(TAG, e.getMessage(), e.getCause());
        // The exception is sent to onProgressUpdate on the UI thread for the toast, and the task
        // then returns false, which closes the screen.
        publishProgress(e);
      }
      
      return false;
    }

    @Override protected void onProgressUpdate(Exception... e) {
      if (e.length > 0) {
        UIUtilities.showToast(PellaVoActivity.this, e[0]);
      }
    }

    @Override protected void onPostExecute(Boolean success) {
      if (success) {
        // The default is false, so a first run always shows the terms dialog before the main
        // screen.
        if (!mSP.getBoolean("pellavo.terms_accepted", false)) {
          showDialog(DIALOG_TERMS);
        } else {
          startMain();
        }
      } else {
        finish();
      }
    }
  }
}
