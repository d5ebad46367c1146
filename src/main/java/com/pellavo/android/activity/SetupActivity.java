/*
 * Sign-in and sign-up screen that returns RESULT_OK once the user is signed in and any older
 * stored account has been merged. An intent extra chooses which form opens first, and the sign-in
 * form can switch to the sign-up form in place. Each form checks its fields locally and then runs
 * a background task against the User API. On success it saves the current user and calls
 * doMergeAccount. If an earlier user id and password are stored, doMergeAccount runs MergeTask,
 * which merges that account and deletes those two preferences. One progress dialog is shown from
 * sign-in or sign-up through the merge. It is hidden on failure, on cancellation and before
 * finishing.
 */
package com.pellavo.android.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pellavo.android.R;
import com.pellavo.api.User;
import com.pellavo.common.util.Pref;
import com.pellavo.common.view.UIUtilities;

public class SetupActivity extends Activity {

  /**
   * Boolean intent extra key. When it is true the activity opens on the sign-up form; otherwise it
   * opens on sign-in.
   */
  public static final String SIGNUP_SCREEN = "signup_screen";
  private static final String TAG = SetupActivity.class.getSimpleName();

  // tasks
  private SigninTask mSigninTask;
  private SignupTask mSignupTask;
  private MergeTask mMergeTask;

  // ui components
  private EditText mNameEditText;
  private EditText mEmailEditText;
  private EditText mPasswordEditText;
  private Button mSignupButton;
  private Button mSigninButton;

  // request status
  private ProgressDialog mProgressDialog;

  /**
   * Holds the earlier account's id and password, which doMergeAccount checks and MergeTask reads
   * and then removes.
   */
  private SharedPreferences mSP;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mSP = Pref.get(this);

    if (getIntent().getBooleanExtra(SIGNUP_SCREEN, false)) {
      setScreenContent(R.layout.signup);
    } else {
      setScreenContent(R.layout.signin);
    }

  }

  @Override
  public void onDestroy() {
    // Cancelling a running task triggers its onCancelled, which hides the dialog. The direct hide
    // covers the case where no task is running.
    doCancelSigninTask();
    doCancelSignupTask();
    doCancelMergeTask();
    hideWaitingDialog();
    super.onDestroy();
  }

  private void setScreenContent(int layoutId) {
    // Replacing the content view replaces every view, so the field references are looked up again
    // for the new layout. Both layouts use the same ids for email and password.
    setContentView(layoutId);

    // setup components
    switch (layoutId) {
      case R.layout.signup:
        setSignupScreenContent();
        break;
      case R.layout.signin:
        setSigninScreenContent();
        break;
    }

  }

  private void setSigninScreenContent() {
    mSigninButton = (Button) findViewById(R.id.signinButton);
    mEmailEditText = (EditText) findViewById(R.id.emailEditText);
    mPasswordEditText = (EditText) findViewById(R.id.passwordEditText);

    TextView tv = (TextView) findViewById(R.id.forgotPasswordTextView);
    // Html.fromHtml together with LinkMovementMethod makes the links in the string resource
    // clickable.
    tv.setText(Html.fromHtml(getString(R.string.text_forgot_password)));
    tv.setMovementMethod(LinkMovementMethod.getInstance());

    mSigninButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        doSigninTask();
      }
    });

    findViewById(R.id.toSignupButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        setScreenContent(R.layout.signup);
      }
    });
  }

  private void setSignupScreenContent() {
    mNameEditText = (EditText) findViewById(R.id.nameEditText);
    mEmailEditText = (EditText) findViewById(R.id.emailEditText);
    mPasswordEditText = (EditText) findViewById(R.id.passwordEditText);
    mSignupButton = (Button) findViewById(R.id.signupButton);

    TextView tv = (TextView) findViewById(R.id.agreementTextView);
    tv.setText(Html.fromHtml(getString(R.string.text_agreement)));
    tv.setMovementMethod(LinkMovementMethod.getInstance());

    mSignupButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        doSignupTask();
      }
    });

    findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Leaving from the sign-up form reports RESULT_CANCELED to the caller.
        setResult(RESULT_CANCELED);
        finish();
      }
    });
  }

  private void doCancelSigninTask() {
    // The field is not cleared. Cancelling a task that has already finished has no effect.
    if (mSigninTask != null) {
      mSigninTask.cancel(true);
    }
  }

  private void doCancelSignupTask() {
    if (mSignupTask != null) {
      mSignupTask.cancel(true);
    }
  }

  private void doCancelMergeTask() {
    if (mMergeTask != null) {
      mMergeTask.cancel(true);
    }
  }

  private void doSigninTask() {
    final String email = mEmailEditText.getText().toString().trim();
    final String password = mPasswordEditText.getText().toString().trim();

    // doing validation
    if (email.length() <= 5 || !email.contains("@")) {
      UIUtilities.showToast(this, R.string.error_invalid_email);
      return;
    }

    if (password.length() <= 4) {
      UIUtilities.showToast(this, R.string.error_invalid_password);
      return;
    }

    // Any earlier sign-in task is cancelled first, so only the latest request reaches
    // onPostExecute.
    doCancelSigninTask();
    mSigninTask = (SigninTask) new SigninTask().execute(email, password);
  }

  private void doSignupTask() {
    final String email = mEmailEditText.getText().toString().trim();
    final String password = mPasswordEditText.getText().toString().trim();
    final String name = mNameEditText.getText().toString().trim();


    // doing validation
    if (email.length() == 0 || !email.contains("@")) {
      UIUtilities.showToast(this, R.string.error_invalid_email);
      return;
    }

    if (password.length() < 6) {
      UIUtilities.showToast(this, R.string.error_invalid_password);
      return;
    }

    if (name.length() == 0) {
      UIUtilities.showToast(this, R.string.error_invalid_name);
      return;
    }

    doCancelSignupTask();
    // SignupTask reads the parameters by position: email, password, name, then the stored
    // signature, which is null if it was never saved.
    mSignupTask = (SignupTask) new SignupTask().execute(
      email,
      password,
      name,
      Pref.get(this).getString("pellavo.signature", null)
    );
  }

  private void doMergeAccount() {
    // merge the previously stored account, if any
    if (mSP.contains("pellavo.user_id") && mSP.contains("pellavo.user_password")) {
      doCancelMergeTask();
      mMergeTask = (MergeTask) new MergeTask().execute();
    } else {
      hideWaitingDialog();

      setResult(RESULT_OK);
      finish();
    }
  }

  /**
   * The dialog is created once and reused, and only its message changes. Sign-in followed by a
   * merge therefore changes the text on the same open dialog. The dialog cannot be cancelled, so
   * the user waits for the task. Errors from showing it are logged and swallowed.
   */
  private void showWaitingDialog(int resid) {
    try {
      if (mProgressDialog == null) {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);
      }

      mProgressDialog.setMessage(getString(resid));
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

  private class SignupTask extends AsyncTask<String, Exception, Boolean> {

    @Override
    protected void onPreExecute() {
      showWaitingDialog(R.string.progress_signup);
    }

    @Override
    protected Boolean doInBackground(String... params) {
      try {
        // User.create's answer becomes the result. Any exception becomes a toast and a false
        // result.
        return User.create(params[0], params[1], params[2], params[3]);
      } catch (Exception e) {
        Log.e(TAG, "Signup failed: " + e.getMessage(), e);

        publishProgress(e);
      }
      return false;
    }

    @Override
    protected void onProgressUpdate(Exception... es) {
      if (es.length > 0) {
        UIUtilities.showToast(SetupActivity.this, es[0]);
      }
    }

    @Override
    protected void onPostExecute(Boolean result) {
      if (result) {
        UIUtilities.showToast(SetupActivity.this, R.string.success_signup, false);
        // The new user is saved before the merge is attempted, so it stays stored even if the
        // merge then fails.
        Pref.saveCurrentUser(SetupActivity.this);
        doMergeAccount();
      } else {
        // On failure only the dialog is hidden, and the form stays open so the user can retry.
        hideWaitingDialog();
      }
    }

    @Override
    public void onCancelled() {
      hideWaitingDialog();
    }
  }

  private class SigninTask extends AsyncTask<String, Exception, Boolean> {

    @Override
    protected void onPreExecute() {
      showWaitingDialog(R.string.progress_signin);
    }

    @Override
    protected Boolean doInBackground(String... params) {
      try {
        return User.signin(params[0], params[1]);
      } catch (Exception e) {
        Log.e(TAG, "Signin failed: " + e.getMessage(), e);

        publishProgress(e);
      }
      return false;
    }

    @Override
    protected void onProgressUpdate(Exception... es) {
      if (es.length > 0) {
        UIUtilities.showToast(SetupActivity.this, es[0]);
      }
    }

    @Override
    protected void onPostExecute(Boolean result) {
      if (result) {
        UIUtilities.showToast(SetupActivity.this, R.string.success_signin, false);
        Pref.saveCurrentUser(SetupActivity.this);
        doMergeAccount();
      } else {
        hideWaitingDialog();
      }
    }

    @Override
    public void onCancelled() {
      hideWaitingDialog();
    }
  }

  private class MergeTask extends AsyncTask<String, Exception, Boolean> {

    private int fromUserId;
    private String fromUserPassword;

    @Override
    protected void onPreExecute() {
      showWaitingDialog(R.string.progress_merge);

      // These values are read on the UI thread before the background work starts. If a key is
      // missing, the defaults are -1 and null.
      fromUserId = mSP.getInt("pellavo.user_id", -1);
      fromUserPassword = mSP.getString("pellavo.user_password", null);
    }

    @Override
    protected Boolean doInBackground(String... params) {
      try {
        return User.merge(fromUserId, fromUserPassword);
      } catch (Exception e) {
        Log.e(TAG, "Merge account failed: " + e.getMessage(), e);

        publishProgress(e);
      }
      return false;
    }

    @Override
    protected void onProgressUpdate(Exception... es) {
      if (es.length > 0) {
        UIUtilities.showToast(SetupActivity.this, es[0]);
      }
    }

    @Override
    protected void onPostExecute(Boolean result) {
      if (result) {
        UIUtilities.showToast(SetupActivity.this, R.string.success_merge, false);

        // clear old user info
        mSP.edit()
           .remove("pellavo.user_id")
           .remove("pellavo.user_password")
           .commit();

        hideWaitingDialog();

        setResult(RESULT_OK);
        finish();
      } else {
        hideWaitingDialog();
      }
    }

    @Override
    public void onCancelled() {
      hideWaitingDialog();
    }
  }
}
