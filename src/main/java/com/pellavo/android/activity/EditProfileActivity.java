/*
 * Edit form for the signed-in user's profile. onCreate builds the form and starts a task that
 * loads the current user; display then fills the fields and keeps that user in mUser. Saving reads
 * every field into a string array for a second task, which calls User.update only once mUser has
 * been loaded. On success it stores the current user in preferences and finishes with RESULT_OK.
 * Both tasks share one progress dialog and report errors as toasts through publishProgress.
 */
package com.pellavo.android.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.pellavo.android.R;
import com.pellavo.api.RestException;
import com.pellavo.api.User;
import com.pellavo.common.util.ImageDrawableLoader;
import com.pellavo.common.util.Pref;
import com.pellavo.common.view.UIUtilities;

import java.util.ArrayList;
import java.util.List;

public class EditProfileActivity extends Activity {
	private static final String TAG = EditProfileActivity.class.toString();

	private static final int ACTIVITY_CHANGE_AVATAR = 1;
	/**
	 * Spinner labels whose positions map to decade values: on save the position times 10 is sent,
	 * and on load the stored value divided by 10 selects the position.
	 */
	private static final List<String> YOBS = new ArrayList<String>();
	
	static {
		YOBS.add("Unspecified");
		YOBS.add("< 20");
		YOBS.add("20 - 30");
		YOBS.add("30 - 40");
		YOBS.add("40 - 50");
		YOBS.add("50 - 60");
		YOBS.add("> 60");
	}
	
	private ImageDrawableLoader mImageLoader;
	private User mUser;
	
	private ImageView mImageViewAvatar;
	private RadioGroup mRadioGroupGender;
	private Spinner mSpinnerYOB;
	private EditText mEditTextEmail;
	private EditText mEditTextPassword;
	private EditText mEditTextName;
	private EditText mEditTextLocation;
	private EditText mEditTextWebsite;
	private EditText mEditTextBio;
	
	
	private GoogleAnalyticsTracker tracker; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mImageLoader = new ImageDrawableLoader(this);
		
		tracker = GoogleAnalyticsTracker.getInstance();
	    tracker.start("UA-XXXXXXXX-X", this);
	    
		setupView();
		
		// The id comes from User; a value of 0 or less makes the fetch task return without making
		// a request.
		doFetchUser(User.getCurrentUserId());
		
		tracker.trackPageView("/users/edit");
        tracker.dispatch();
	}

	@Override
	protected void onDestroy() {
		tracker.stop();
		tracker = null;
		super.onDestroy();
	}

	private void setupView() {
		setContentView(R.layout.edit_profile);
		
		mImageViewAvatar = (ImageView) findViewById(R.id.imageview_avatar);
		
		mRadioGroupGender = (RadioGroup) findViewById(R.id.radio_group_gender);
		
		mSpinnerYOB = (Spinner) findViewById(R.id.spinner_yob);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, YOBS);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerYOB.setAdapter(adapter);
		
		mEditTextEmail = (EditText) findViewById(R.id.edit_text_email);
		mEditTextPassword = (EditText) findViewById(R.id.edit_text_password);
		mEditTextName = (EditText) findViewById(R.id.edit_text_name);
		mEditTextLocation = (EditText) findViewById(R.id.edit_text_location);
		mEditTextWebsite = (EditText) findViewById(R.id.edit_text_website);
		mEditTextBio = (EditText) findViewById(R.id.edit_text_bio);
	}
	
	public void onChangeAvatar(View view) {
		// Whatever the result code, onActivityResult redisplays the avatar of the user that is
		// already loaded.
		startActivityForResult(new Intent(this, WebsiteActivity.class), ACTIVITY_CHANGE_AVATAR);
	}
	
	public void onRevert(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}
	
	public void onSave(View view) {
		doSaveUser();
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
        	case ACTIVITY_CHANGE_AVATAR:
        		if (mUser != null) {
        			// mUser is the user loaded earlier; it is not fetched again here.
        			mImageLoader.displayImage(mUser.getAvatar(), mImageViewAvatar, R.drawable.default_avatar, true);
        		}
	            break;
	    }
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	// - - - - - - - - - - START COMMON REUSABLE CODE - - - - - - - - - - 
	
	private ProgressDialog mProgressDialog;

	private void showWaitingDialog() {
		try {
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
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		} catch (Exception e) {
			Log.e(TAG, "error when hide loading progress", e);
		}
	}
	
	// - - - - - - - - - -  UPDATE USER - - - - - - - - - - 
	private SaveUserTask mSaveUserTask;

	private void doSaveUser() {
		// Any save still running is cancelled first, so only one update is in flight.
		doCancelSaveUser();
		// Parameters 0 to 7 are email, password, name, location, website, bio, decade and gender,
		// and doInBackground relies on this order. Spinner position 0 ("Unspecified") sends null,
		// and position 3 sends "30". A checked-button id of -1 means no button is checked and
		// sends null; otherwise "true" means male.
		mSaveUserTask = (SaveUserTask) new SaveUserTask().execute(mEditTextEmail.getText().toString(),
				mEditTextPassword.getText().toString(), mEditTextName.getText().toString(), mEditTextLocation.getText()
						.toString(), mEditTextWebsite.getText().toString(), mEditTextBio.getText().toString(),
						(mSpinnerYOB.getSelectedItemPosition()>0) ? String.valueOf(mSpinnerYOB.getSelectedItemPosition()*10) : null,
						(mRadioGroupGender.getCheckedRadioButtonId() > 0)? String.valueOf(mRadioGroupGender.getCheckedRadioButtonId() == R.id.radio_male) : null);
	}

	private void doCancelSaveUser() {
		// cancel(true) may interrupt the running request; onCancelled then hides the dialog.
		if (mSaveUserTask != null && mSaveUserTask.getStatus() != AsyncTask.Status.FINISHED) {
			mSaveUserTask.cancel(true);
		}
		mSaveUserTask = null;
	}

	private class SaveUserTask extends AsyncTask<String, Exception, Boolean> {

		@Override
		protected void onPreExecute() {
			showWaitingDialog();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// Until the profile has loaded, mUser is null and nothing is sent, so the result
				// is false.
				if (mUser != null) {
					return User.update(params[0], params[1], params[2], params[3], params[4], params[5],
							(params[6]==null) ? null : Integer.valueOf(params[6]), (params[7]!=null) ? Boolean.valueOf(params[7]) : null);
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				publishProgress(e);
			}
			return false;
		}

		@Override
		protected void onProgressUpdate(Exception... e) {
			if (e.length > 0) {
				UIUtilities.showToast(EditProfileActivity.this, e[0]);
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// On false the form stays open so the user can retry; the dialog is hidden either way.
			if (result) {
				UIUtilities.showToast(EditProfileActivity.this, R.string.success_user_updated, false);
				// The current user is stored in preferences only after a successful update.
				Pref.saveCurrentUser(EditProfileActivity.this);
				setResult(RESULT_OK);
			    finish();
			}
			hideWaitingDialog();
		}

		@Override
		public void onCancelled() {
			hideWaitingDialog();
		}
	}
	
	// - - - - - - - - - -  FETCH USER - - - - - - - - - - 

	private void doFetchUser(int uid) {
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
				// Ids of 0 or less skip the request and the task returns null, which leaves the
				// form empty.
				if (uid > 0) {
					return User.find(uid);
				}
			} catch (RestException e) {
				Log.e(TAG, e.getMessage(), e.getCause());
				publishProgress(e);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(RestException... e) {
			if (e.length > 0) {
				UIUtilities.showToast(EditProfileActivity.this, e[0]);
			}
		}

		@Override
		protected void onPostExecute(User result) {
			if (result != null) {
				// Only a loaded user makes saving possible, because display is what sets mUser.
				display(result);
			}
			hideWaitingDialog();
		}
	}
	
	private void display(User user) {
		mUser = user;
		
		mImageLoader.displayImage(user.getAvatar(), mImageViewAvatar);
		
		// A null gender or decade leaves the radio group or spinner unchanged.
		if (user.getGender() != null) {
			mRadioGroupGender.check(user.getGender() ? R.id.radio_male : R.id.radio_female);
		}
		if (user.getYob() != null) {
			// For example, a stored 40 gives position 4, which is "40 - 50".
			mSpinnerYOB.setSelection(user.getYob()/10);
		}
		
		mEditTextEmail.setText(user.getEmail());
		mEditTextName.setText(user.getName());
		mEditTextLocation.setText(user.getLocation());
		mEditTextWebsite.setText(user.getWebsite());
		mEditTextBio.setText(user.getBio());
	}
}
