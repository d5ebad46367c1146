/*
 * Shows a single post and its comment thread, and lets the user vote, report, delete, subscribe,
 * translate, share and add comments. onCreate builds the views and reads the "id" extra. A post
 * already held by the application is shown at once and its comments are refetched; otherwise
 * FetchPostTask loads the post first. Each user action goes through a do* method that consults
 * UIUtilities.taskAvailable with the previous task of that kind before starting an AsyncTask;
 * voting, subscribing and commenting first send signed-out users to the setup screen. The tasks
 * share mPost, mSelectedComment, mLoc and one waiting dialog, and they redraw views in their
 * UI-thread callbacks.
 */
package com.pellavo.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.pellavo.android.R;
import com.pellavo.android.PellaVoApplication;
import com.pellavo.android.service.CheckCommentService;
import com.pellavo.api.Comment;
import com.pellavo.api.ContentResource;
import com.pellavo.api.Post;
import com.pellavo.api.User;
import com.pellavo.common.util.ImageDrawableLoader;
import com.pellavo.common.util.Translator;
import com.pellavo.common.view.TextUtilities;
import com.pellavo.common.view.UIUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends LocationActivity so that onAddressFound can supply the location and address that
 * CreateCommentTask sends with a new comment.
 */
public class ViewPostActivity extends LocationActivity {

	private static final String TAG = " * ViewPostActivity * ";

	/**
	 * Request codes for startActivityForResult; onActivityResult only handles voice recognition by
	 * code, and it forwards a "show_post_id" result from any child.
	 */
	private static final int ACTIVITY_VOICE_RECOGNITION = 0;
	private static final int ACTIVITY_PROFILE = 1;
	private static final int ACTIVITY_SETUP = 9;

	/**
	 * Vote kinds passed to VoteTask; the first three act on mPost, the last three on
	 * mSelectedComment.
	 */
	private static final int VOTE_LIKE = 0;
	private static final int VOTE_DISLIKE = 1;
	private static final int VOTE_REPORT = 2;
	private static final int VOTE_LIKE_COMMENT = 3;
	private static final int VOTE_DISLIKE_COMMENT = 4;
	private static final int VOTE_REPORT_COMMENT = 5;

	/**
	 * Ids for showDialog, built lazily in onCreateDialog.
	 */
	private static final int DIALOG_CONFIRM_DELETE = 0;
	private static final int DIALOG_CONFIRM_DELETE_COMMENT = 1;
	private static final int DIALOG_CONFIRM_SPAM_POST = 2;
	private static final int DIALOG_CONFIRM_SPAM_COMMENT = 3;
	private static final int DIALOG_VOTE_COMMENT = 4;
	private static final int DIALOG_CONTENT_WARNING = 5;

	/**
	 * Maximum comment length, enforced by a LengthFilter on the input so longer typed or pasted
	 * text is cut to 250 characters.
	 */
	private static final int CONTENT_LENGTH_LIMIT = 250;

	/**
	 * Null until a cached or fetched post is set; several entry points do nothing while it is
	 * null.
	 */
	private Post mPost;
	/**
	 * The comment most recently clicked in the list; dialogs, VoteTask, DeleteCommentTask and
	 * comment translation all act on whatever it holds when they run.
	 */
	private Comment mSelectedComment;
	/**
	 * Set by onAddressFound; mLoc must be non-null before a comment can be created, while the
	 * address string may stay null and is sent as is.
	 */
	private String mAddressString;
	private Location mLoc;

	private ImageView mPostMarkerImageView;
	private ImageView mPostImageImageView;
	private TextView mPostContentTextView;
	private TextView mPostInfo1TextView;
	private TextView mPostInfo2TextView;
	private ProgressBar mLoadingImage;
	private Button mLikeButton;
	private Button mDislikeButton;
	private Button mSubButton;
	private ImageButton mReportButton;
	private ImageButton mTranslateButton;

	private EditText mCommentEditText;
	private Button mCommentButton;
	private ImageButton mClearButton;
	private ImageButton mMicrophoneButton;
	private ProgressBar mLoadingCommentsProgress;

	/**
	 * One progress dialog shared by every task; while it exists a second show is ignored, so
	 * overlapping tasks share it and the first to finish hides it.
	 */
	private ProgressDialog mProgressDialog;
	private CommentAdapter mCommentAdapter;
	private ImageDrawableLoader mImageLoader;

	/**
	 * One reference per task kind, checked with UIUtilities.taskAvailable before another task of
	 * that kind is started.
	 */
	private FetchPostTask mFetchPostTask;
	private VoteTask mVoteTask;
	private CreateCommentTask mCreateCommentTask;
	private DeletePostTask mDeletePostTask;
	private DeleteCommentTask mDeleteCommentTask;
	private FetchCommentsTask mFetchCommentsTask;
	private LoadImageTask mLoadImageTask;
	private SubTask mSubTask;
	private TranslateTask mTranslateTask;

	/**
	 * Private preferences that hold the flag recording that the content warning was accepted.
	 */
	private SharedPreferences mSP;

	private GoogleAnalyticsTracker tracker;

	/**
	 * Order matters: the tracker, preferences and views must exist before handleIntent, because it
	 * tracks the page, may call showPost, and the button handlers read mSP; restored draft text is
	 * applied last so it fills the newly built field.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start("UA-00000000-0", this);
		mImageLoader = new ImageDrawableLoader(this);
		loadPreferences();
		setupViews();
		handleIntent();
		Object data = getLastNonConfigurationInstance();
		if (data != null) {
			onLoadNonConfigurationInstance(data);
		}
	}

	/**
	 * Dismisses any waiting dialog before the window goes away and stops the analytics tracker.
	 */
	@Override
	protected void onDestroy() {
		hideWaitingDialog();
		tracker.stop();
		tracker = null;
		super.onDestroy();
	}

	private void loadPreferences() {
		mSP = getSharedPreferences("PellaVo", Context.MODE_PRIVATE);
	}

	/**
	 * Only the draft comment text survives a configuration change; the post is reloaded through
	 * handleIntent in the new instance.
	 */
	public Object onRetainNonConfigurationInstance() {
		return new LoadedData(mCommentEditText.getText().toString());
	}

	private static class LoadedData {
		String commentContent;

		LoadedData(String commentContent) {
			this.commentContent = commentContent;
		}
	}

	/**
	 * Setting the text fires the TextWatcher, so a restored non-empty draft also re-enables the
	 * comment and clear buttons.
	 */
	private void onLoadNonConfigurationInstance(Object data) {
		LoadedData ld = (LoadedData) data;
		mCommentEditText.setText(ld.commentContent);
	}

	/**
	 * The "id" extra defaults to 0, and any id of 0 or less closes the screen. For example, id 42
	 * already cached by the application calls showPost(true) to show it and refresh its comments;
	 * an uncached id 42 starts FetchPostTask(42).
	 */
	private void handleIntent() {
		int id = getIntent().getIntExtra("id", 0);
		if (id > 0) {
			tracker.trackPageView("/posts/" + id);
			tracker.dispatch();
			Post p = ((PellaVoApplication) getApplication()).getPost(id);
			if (p != null) {
				mPost = p;
				showPost(true);
			} else {
				doFetchPost(id);
			}
		} else {
			finish();
		}
	}

	/**
	 * The post layout is added as the list header and the comment form as the footer, so
	 * findViewById reaches their child views through the list and everything scrolls together.
	 */
	private void setupViews() {
		setContentView(R.layout.view_post);
		ListView lv = (ListView) findViewById(R.id.listview_view_post);
		lv.addHeaderView(getLayoutInflater().inflate(R.layout.view_post_post, lv, false));
		lv.addFooterView(getLayoutInflater().inflate(R.layout.view_post_create_comment, lv, false));
		mPostMarkerImageView = (ImageView) findViewById(R.id.imageview_post_marker);
		mPostImageImageView = (ImageView) findViewById(R.id.imageview_post_image);
		mPostContentTextView = (TextView) findViewById(R.id.textview_post_content);
		mPostInfo1TextView = (TextView) findViewById(R.id.textview_post_info1);
		mPostInfo2TextView = (TextView) findViewById(R.id.textview_post_info2);
		mLoadingImage = (ProgressBar) findViewById(R.id.progressbar_loading_image);

		mLikeButton = (Button) findViewById(R.id.button_like_post);
		mLikeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				doVote(VOTE_LIKE);
			}
		});

		mDislikeButton = (Button) findViewById(R.id.button_dislike_post);
		mDislikeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				doVote(VOTE_DISLIKE);
			}
		});

		mTranslateButton = (ImageButton) findViewById(R.id.button_translate);
		mTranslateButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				doTranslatePost();
			}
		});

		mReportButton = (ImageButton) findViewById(R.id.button_report_post);
		mReportButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// On the user's own post this button offers deletion; on anyone else's post it
				// offers a spam report.
				if (mPost.getUserId() == User.getCurrentUserId()) {
					showDialog(DIALOG_CONFIRM_DELETE);
				} else {
					showDialog(DIALOG_CONFIRM_SPAM_POST);
				}
			}
		});

		findViewById(R.id.button_share).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onShare();
			}
		});

		mSubButton = (Button) findViewById(R.id.button_subscribe);
		mSubButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Asks for the opposite of the current subscription state, so each click toggles
				// it.
				doSubPost(!mPost.isSubscribed());
			}
		});

		mCommentEditText = (EditText) findViewById(R.id.edittext_comment_content);
		InputFilter[] ifs = { new InputFilter.LengthFilter(CONTENT_LENGTH_LIMIT) };
		mCommentEditText.setFilters(ifs);
		// The comment and clear buttons are enabled only while the field is non-empty; the
		// listener reads button fields assigned further down, which works because it fires only
		// after setupViews has returned.
		mCommentEditText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				mCommentButton.setEnabled(s.length() > 0);
				mClearButton.setEnabled(s.length() > 0);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});

		// Starts disabled because the field starts empty; the watcher turns it on.
		mCommentButton = (Button) findViewById(R.id.button_create_comment);
		mCommentButton.setEnabled(false);
		mCommentButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The first comment shows the content warning; accepting it stores the flag, so
				// later comments post directly.
				if (mSP.getBoolean("pellavo.saw_content_warning", false)) {
					doCreateComment();
				} else {
					showDialog(DIALOG_CONTENT_WARNING);
				}
			}
		});

		findViewById(R.id.button_cancel_comment).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Cancel closes the whole screen, not just the comment form.
				finish();
			}
		});

		mClearButton = (ImageButton) findViewById(R.id.button_clear_text);
		mClearButton.setEnabled(false);
		mClearButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mCommentEditText.setText("");
			}
		});

		mMicrophoneButton = (ImageButton) findViewById(R.id.button_microphone);
		// The microphone works only if some installed activity handles the speech-recognition
		// intent; otherwise it is disabled and gets no listener.
		PackageManager pm = getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		if (activities.size() != 0) {
			mMicrophoneButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					startVoiceRecognition();
				}
			});
		} else {
			mMicrophoneButton.setEnabled(false);
		}

		mLoadingCommentsProgress = (ProgressBar) findViewById(R.id.progressbar_loading_comments);
	}

	@Override
	protected void onLocationFail() {
		UIUtilities.showToast(this, R.string.error_location_required, true);
	}

	@Override
	protected void onAddressFound(Location loc, Address detailedAddress, Address neighborhoodAddress) {
		mLoc = loc;
		if (detailedAddress != null) {
			if (neighborhoodAddress != null) {
				mAddressString = TextUtilities.getAddress(neighborhoodAddress);
			} else {
				mAddressString = TextUtilities.getThoroughfareAddress(detailedAddress);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.viewpost, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Adds nothing to the default menu preparation.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Translate here covers the whole thread (post plus comments), unlike the header button, which
	 * translates only the post.
	 */
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case R.id.menu_item_translate:
			doTranslateThread();
			break;
		case R.id.menu_item_view_on_map:
			onViewOnMap();
			break;
		case R.id.menu_item_share:
			onShare();
			break;
		default:
			ret = super.onMenuItemSelected(featureId, item);
		}
		return ret;
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_CONFIRM_DELETE:
		case DIALOG_CONFIRM_DELETE_COMMENT:
			dialog = new AlertDialog.Builder(this)
					.setMessage(id == DIALOG_CONFIRM_DELETE ? R.string.dialog_delete_post_confirm_message
							: R.string.dialog_delete_comment_confirm_message).setCancelable(true)
					.setPositiveButton(R.string.dialog_delete_confirm_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int bid) {
							dialog.dismiss();
							if (id == DIALOG_CONFIRM_DELETE) {
								doDeletePost();
							} else {
								doDeleteComment();
							}
						}
					}).setNeutralButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					}).create();
			break;
		case DIALOG_CONFIRM_SPAM_POST:
		case DIALOG_CONFIRM_SPAM_COMMENT:
			dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.dialog_report_spam_confirm_message)
					.setCancelable(true)
					.setPositiveButton(R.string.dialog_spam_confirm_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int bid) {
							dialog.dismiss();
							doVote(id == DIALOG_CONFIRM_SPAM_POST ? VOTE_REPORT : VOTE_REPORT_COMMENT);
						}
					}).setNeutralButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					}).create();
			break;
		case DIALOG_VOTE_COMMENT:
			// Three-way choice on a comment: positive likes it, neutral dislikes it, negative
			// reports it, each through doVote.
			dialog = new AlertDialog.Builder(this).setMessage(R.string.dialog_vote_comment_message).setCancelable(true)
					.setPositiveButton(R.string.dialog_vote_comment_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int bid) {
							dialog.cancel();
							doVote(VOTE_LIKE_COMMENT);
						}
					}).setNeutralButton(R.string.dialog_vote_comment_neutral, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							doVote(VOTE_DISLIKE_COMMENT);
						}
					}).setNegativeButton(R.string.dialog_vote_comment_no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							doVote(VOTE_REPORT_COMMENT);
						}
					}).create();
			break;
		case DIALOG_CONTENT_WARNING:
			// OK stores the accepted-warning flag before posting; the neutral button opens the
			// terms page on the configured website domain in a browser.
			dialog = new AlertDialog.Builder(this).setIcon(R.drawable.dialog_warning).setTitle(R.string.dialog_content_warning_title)
					.setMessage(R.string.dialog_content_warning_message).setCancelable(true)
					.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							mSP.edit().putBoolean("pellavo.saw_content_warning", true).commit();
							doCreateComment();
						}
					}).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).setNeutralButton(R.string.dialog_about_tos, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://"
									+ getString(R.string.website_domain) + "/terms")));
						}
					}).create();
			break;
		}
		return dialog;
	}

	/**
	 * Creates a dialog only when none is held; any exception while showing, such as a window
	 * already closing, is logged instead of thrown.
	 */
	private void showWaitingDialog() {
		try {
			if (mProgressDialog == null) {
				mProgressDialog = ProgressDialog.show(this, "", "Please wait...");
			}
		} catch (Exception e) {
			Log.e(TAG, "error when show loading progress", e);
		}
	}

	/**
	 * Clears the reference only after dismissing a dialog that is showing, so the next
	 * showWaitingDialog creates a new one.
	 */
	private void hideWaitingDialog() {
		try {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		} catch (Exception e) {
			Log.e(TAG, "error when hide loading progress", e);
		}
	}

	/**
	 * Does nothing while mPost is null. reloadComments is true only for a cached post; a freshly
	 * fetched post is shown without starting a comment fetch.
	 */
	private void showPost(boolean reloadComments) {
		if (mPost != null) {
			mImageLoader.displayImage(mPost.getUser().getAvatar(), mPostMarkerImageView, R.drawable.default_avatar);
			mPostMarkerImageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onViewProfile(mPost.getUserId());
				}
			});

			updatePostText();
			mPostInfo2TextView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onViewOnMap();
				}
			});

			// Authors cannot vote on their own post, so both vote buttons are disabled here.
			if (mPost.getUserId() == User.getCurrentUserId()) {
				mLikeButton.setEnabled(false);
				mDislikeButton.setEnabled(false);
			}
			// Redraws counts and the subscription icon from mPost.
			updateVoteButton();
			updateSubButton();

			if (mPost.hasMedia()) {
				doLoadImage(mPost.getImageMedium());
				// Captures the current post so the click handler keeps using it even if mPost is
				// replaced later.
				final Post post = mPost;
				findViewById(R.id.media_layout).setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// A playable post created less than 180000 ms (three minutes) ago gets a
						// toast instead of playback; for example, a video posted 60 seconds ago
						// shows the warning.
						if (post.isPlayable() && post.getCreatedAt().getTime() > System.currentTimeMillis() - 180000L) {
							// the media is playable but not yet ready
							UIUtilities.showToast(ViewPostActivity.this, R.string.warning_video_not_available, true);
						} else {
							// Tries the media link first, and if starting that intent throws,
							// opens the raw media URL instead.
							try {
								startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(post.getMediaLink())));
							} catch (Exception e) {
								startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(post.getMedia())));
							}
						}
					}
				});
			}

			((ListView) findViewById(R.id.listview_view_post)).setAdapter(mCommentAdapter = new CommentAdapter(this, mPost.getComments()));
			// The adapter is built over the list returned by getComments, and later tasks only
			// call notifyDataSetChanged, so the rows follow whatever that list holds.
			if (reloadComments) {
				doFetchComments();
			}

			// When opened with "clear_unread", resets the stored unread counter and cancels both
			// the summary notification and the notification keyed by this post's id.
			if (getIntent().getBooleanExtra("clear_unread", false)) {
				getSharedPreferences("PellaVo", Context.MODE_PRIVATE).edit()
						.putInt("update_service.unread_count", 0).commit();
				((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(CheckCommentService.NOTIFICATION_ID);
				((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(mPost.getId());
			}
		}
	}

	/**
	 * Also called by TranslateTask to show translated text. Empty or null content hides the text
	 * view; the author name is bolded next to a relative time, and the address is styled as a link
	 * whose click handler, set in showPost, goes to the map.
	 */
	private void updatePostText() {
		if (mPost.getContent() != null && mPost.getContent().length() > 0) {
			mPostContentTextView.setText(mPost.getContent());
			mPostContentTextView.setVisibility(View.VISIBLE);
		} else {
			mPostContentTextView.setVisibility(View.GONE);
		}
		mPostInfo1TextView.setText(Html.fromHtml("<b>" + mPost.getUser().getName() + "</b> @ " + TextUtilities.getRelativeTime(mPost.getCreatedAt().getTime())));
		if (mPost.getAddress() != null && mPost.getAddress().length() > 0) {
			mPostInfo2TextView.setText(Html.fromHtml("<a href=\"\">" + mPost.getAddress() + "</a>"));
			mPostInfo2TextView.setVisibility(View.VISIBLE);
		} else {
			mPostInfo2TextView.setVisibility(View.GONE);
		}
	}

	/**
	 * The like label comes from a format string with the count; the dislike button shows the bare
	 * number.
	 */
	private void updateVoteButton() {
		mLikeButton.setText(getString(R.string.button_like_post, mPost.getLikesCount()));
		mDislikeButton.setText(String.valueOf(mPost.getDislikesCount()));
	}

	private void updateSubButton() {
		mSubButton.setCompoundDrawablesWithIntrinsicBounds(mPost.isSubscribed() ? R.drawable.button_subscribed : R.drawable.button_unsubscribed, 0, 0, 0);
	}

	/**
	 * Clearing the text also disables the buttons through the watcher; the keyboard is hidden and
	 * focus dropped after a successful post.
	 */
	private void clearCommentField() {
		mCommentEditText.setText("");
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mCommentEditText.getWindowToken(), 0);
		mCommentEditText.clearFocus();
	}

	/**
	 * Returns the post id to the caller with RESULT_OK and closes, leaving the caller to show the
	 * post on its map.
	 */
	private void onViewOnMap() {
		if (mPost != null) {
			setResult(RESULT_OK, new Intent().putExtra("show_post_id", mPost.getId()));
			finish();
		}
	}

	/**
	 * The user's own avatar opens MyActivity; any other opens UserActivity with that user's id.
	 * Both can send back a "show_post_id" result.
	 */
	private void onViewProfile(int userId) {
		if (userId == User.getCurrentUserId()) {
			startActivityForResult(new Intent(this, MyActivity.class), ACTIVITY_PROFILE);
		} else {
			startActivityForResult(new Intent(this, UserActivity.class).putExtra("id", userId), ACTIVITY_PROFILE);
		}
	}

	private void startVoiceRecognition() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		// Given an hint to the recognizer about what the user is going to say
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		startActivityForResult(intent, ACTIVITY_VOICE_RECOGNITION);
	}

	/**
	 * Shares up to 90 characters of the post content plus a link built from the website domain and
	 * post id, through the system chooser.
	 */
	private void onShare() {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Check this out");
		sendIntent.putExtra(Intent.EXTRA_TEXT,
				"PellaVo: " + TextUtilities.truncate(mPost.getContent(), 90) + " http://" + getString(R.string.website_domain) + "/posts/" + mPost.getId());
		startActivity(Intent.createChooser(sendIntent, getString(R.string.share_via)));
	}

	/**
	 * Any child returning RESULT_OK with a positive "show_post_id" makes this screen pass that
	 * result on and close. For voice input, the first recognition match is appended with a
	 * trailing space so further dictation stays separated.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (data != null) {
				int postId = data.getIntExtra("show_post_id", 0);
				if (postId > 0) {
					setResult(RESULT_OK, data);
					finish(); // pass the result on to the caller
				}
			}
			if (requestCode == ACTIVITY_VOICE_RECOGNITION) {
				ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				if (matches.size() > 0) {
					mCommentEditText.append(matches.get(0) + " ");
				}
			}
		}
	}

	/**
	 * Opens setup for a signed-out user; nothing in this screen acts on its result by request
	 * code.
	 */
	private void onSignin() {
		startActivityForResult(new Intent(this, SetupActivity.class), ACTIVITY_SETUP);
	}

	/**
	 * Stores the requested state in doInBackground so onPostExecute can choose between the
	 * subscribed and unsubscribed toasts. Exceptions are published as progress so the toast is
	 * shown on the UI thread.
	 */
	private class SubTask extends AsyncTask<Boolean, Exception, Boolean> {
		private boolean sub;

		@Override
		protected void onPreExecute() {
			showWaitingDialog();
		}

		@Override
		protected Boolean doInBackground(Boolean... params) {
			boolean success = false;
			try {
				sub = params[0];
				success = sub ? mPost.subscribe() : mPost.unsubscribe();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				publishProgress(e);
			}
			return success;
		}

		@Override
		protected void onProgressUpdate(Exception... e) {
			UIUtilities.showToast(ViewPostActivity.this, e[0]);
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (success) {
				// Redraws the icon from mPost.isSubscribed() after the server call succeeds.
				updateSubButton();
				UIUtilities.showToast(ViewPostActivity.this, sub ? R.string.success_subscribed : R.string.success_unsubscribed);
			}
			hideWaitingDialog();
		}
	}

	/**
	 * A current user id of 0 or less means nobody is signed in.
	 */
	private void doSubPost(boolean subscribe) {
		if (User.getCurrentUserId() <= 0) {
			onSignin();
		} else if (mPost != null && UIUtilities.taskAvailable(this, mSubTask)) {
			mSubTask = (SubTask) new SubTask().execute(subscribe);
		}
	}

	/**
	 * Flags (true, false): translate only the post and redraw only the post text.
	 */
	private void doTranslatePost() {
		if (mPost != null && UIUtilities.taskAvailable(this, mTranslateTask)) {
			mTranslateTask = (TranslateTask) new TranslateTask(true, false, mPost).execute();
		}
	}

	/**
	 * Flags (false, true): translate only the selected comment and refresh only the list.
	 */
	private void doTranslateComment() {
		if (mSelectedComment != null && UIUtilities.taskAvailable(this, mTranslateTask)) {
			mTranslateTask = (TranslateTask) new TranslateTask(false, true, mSelectedComment).execute();
		}
	}

	/**
	 * The post goes first in the list, so in TranslateTask's progress updates index 0 is the post
	 * and every later index is a comment.
	 */
	private void doTranslateThread() {
		if (mPost != null && UIUtilities.taskAvailable(this, mTranslateTask)) {
			List<ContentResource> crs = new ArrayList<ContentResource>();
			crs.add(mPost);
			crs.addAll(mPost.getComments());
			mTranslateTask = (TranslateTask) new TranslateTask(true, true, crs).execute();
		}
	}

	/**
	 * Checks the author of the vote's target: comment votes use the selected comment's author when
	 * one is set, others use the post author. A self-vote is rejected locally with a toast and no
	 * task starts.
	 */
	private void doVote(int vote) {
		if (User.getCurrentUserId() <= 0) {
			onSignin();
		} else if (mPost != null) {
			int authorId = mPost.getUserId();
			if (mSelectedComment != null && (vote == VOTE_LIKE_COMMENT || vote == VOTE_DISLIKE_COMMENT || vote == VOTE_REPORT_COMMENT)) {
				authorId = mSelectedComment.getUserId();
			}
			if (authorId == User.getCurrentUserId()) {
				UIUtilities.showToast(this, R.string.error_cannot_vote_self);
			} else if (UIUtilities.taskAvailable(this, mVoteTask)) {
				mVoteTask = (VoteTask) new VoteTask().execute(vote);
			}
		}
	}

	/**
	 * Same checks as doVote, but the target is always the selected comment, and nothing happens
	 * while none is selected.
	 */
	private void doVoteComment(int vote) {
		if (User.getCurrentUserId() <= 0) {
			onSignin();
		} else if (mSelectedComment != null) {
			if (mSelectedComment.getUserId() == User.getCurrentUserId()) {
				UIUtilities.showToast(this, R.string.error_cannot_vote_self);
			} else if (UIUtilities.taskAvailable(this, mVoteTask)) {
				mVoteTask = (VoteTask) new VoteTask().execute(vote);
			}
		}
	}

	/**
	 * Reached only from the confirmation dialog, which is shown only for the user's own post.
	 */
	private void doDeletePost() {
		if (UIUtilities.taskAvailable(this, mDeletePostTask)) {
			mDeletePostTask = (DeletePostTask) new DeletePostTask().execute();
		}
	}

	/**
	 * Acts on mSelectedComment, which the row click set before the confirmation dialog appeared.
	 */
	private void doDeleteComment() {
		if (UIUtilities.taskAvailable(this, mDeleteCommentTask)) {
			mDeleteCommentTask = (DeleteCommentTask) new DeleteCommentTask().execute();
		}
	}

	/**
	 * Checks run in order: signed in, non-empty trimmed text, known location. For example, a field
	 * holding only spaces trims to length 0 and gets the empty-content toast.
	 */
	private void doCreateComment() {
		if (User.getCurrentUserId() <= 0) {
			onSignin();
		} else {
			String commentContent = mCommentEditText.getText().toString().trim();
			if (commentContent.length() == 0) {
				UIUtilities.showToast(this, R.string.error_empty_content);
			} else if (mLoc == null) {
				UIUtilities.showToast(this, R.string.error_location_required);
			} else if (UIUtilities.taskAvailable(this, mCreateCommentTask)) {
				mCreateCommentTask = (CreateCommentTask) new CreateCommentTask().execute(commentContent);
			}
		}
	}

	private void doFetchPost(int id) {
		if (UIUtilities.taskAvailable(this, mFetchPostTask)) {
			mFetchPostTask = (FetchPostTask) new FetchPostTask().execute(id);
		}
	}

	private void doFetchComments() {
		if (UIUtilities.taskAvailable(this, mFetchCommentsTask)) {
			mFetchCommentsTask = (FetchCommentsTask) new FetchCommentsTask().execute();
		}
	}

	/**
	 * Cancels any unfinished image load first, so only the newest request updates the image view.
	 */
	private void doLoadImage(String imageURL) {
		doCancelLoadImage();
		mLoadImageTask = (LoadImageTask) new LoadImageTask().execute(imageURL);
	}

	private void doCancelLoadImage() {
		if (mLoadImageTask != null && mLoadImageTask.getStatus() != AsyncTask.Status.FINISHED) {
			mLoadImageTask.cancel(true);
		}
		mLoadImageTask = null;
	}

	/**
	 * Renders comments into recycled rows. expandedComment holds the id of the one comment whose
	 * vote-button row is open (0 for none), and expanded is that row's button view, so opening
	 * another row can close it.
	 */
	private class CommentAdapter extends ArrayAdapter<Comment> {
		private LayoutInflater mLayoutInflater;
		private View expanded;
		private int expandedComment;

		public CommentAdapter(Context c, List<Comment> comments) {
			super(c, 0, comments);
			mLayoutInflater = LayoutInflater.from(c);
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			final Comment c = getItem(position);
			final ViewHolder holder;
			// A null item yields no view.
			if (c == null) {
				return null;
			}
			// New rows inflate the layout and cache their child views in a ViewHolder tag;
			// recycled rows reuse the tag and skip the lookups.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.view_post_comment_item, parent, false);
				holder = new ViewHolder();
				holder.avatar = (ImageView) convertView.findViewById(R.id.comment_avatar);
				holder.content = (TextView) convertView.findViewById(R.id.textview_comment_content);
				holder.info1 = (TextView) convertView.findViewById(R.id.textview_comment_info1);
				holder.info2 = (TextView) convertView.findViewById(R.id.textview_comment_info2);
				holder.buttons = convertView.findViewById(R.id.layout_vote_comment);
				holder.content_bg = convertView.findViewById(R.id.content_background);
				holder.likeComment = (Button) convertView.findViewById(R.id.button_comment_like);
				holder.dislikeComment = (Button) convertView.findViewById(R.id.button_comment_dislike);
				holder.translateComment = (ImageButton) convertView.findViewById(R.id.button_comment_translate);
				holder.reportComment = (ImageButton) convertView.findViewById(R.id.button_comment_spam);
				holder.likes = (TextView) convertView.findViewById(R.id.textview_likes);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			mImageLoader.displayImage(c.getUser().getAvatar(), holder.avatar, R.drawable.default_avatar);
			holder.avatar.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onViewProfile(c.getUserId());
				}
			});
			holder.content.setText(c.getContent());
			holder.info1.setText(Html.fromHtml("<b>" + c.getUser().getName() + "</b> @ " + TextUtilities.getRelativeTime(c.getCreatedAt().getTime())));
			if (c.getAddress() != null && c.getAddress().length() > 0) {
				holder.info2.setText(c.getAddress());
				holder.info2.setVisibility(View.VISIBLE);
			} else {
				holder.info2.setVisibility(View.GONE);
			}

			// Visibility is set on every bind, so a recycled row never keeps another comment's
			// open button bar.
			if (expandedComment == c.getId()) {
				holder.buttons.setVisibility(View.VISIBLE);
				expanded = holder.buttons;
			} else {
				holder.buttons.setVisibility(View.GONE);
			}

			// One listener serves the row background and every button. It records this row's
			// comment as mSelectedComment before acting, so dialogs and tasks target the row that
			// was clicked.
			View.OnClickListener buttonsListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					mSelectedComment = c;
					switch (v.getId()) {
					case R.id.content_background:
						// Tapping the open row closes it; tapping another closes the previously
						// open one through expanded, then opens this one.
						if (expandedComment == c.getId()) {
							holder.buttons.setVisibility(View.GONE);
							expandedComment = 0;
							expanded = null;
						} else {
							if (expanded != null) {
								expanded.setVisibility(View.GONE);
							}
							holder.buttons.setVisibility(View.VISIBLE);
							expanded = holder.buttons;
							expandedComment = c.getId();
						}
						break;
					case R.id.button_comment_like:
						doVoteComment(VOTE_LIKE_COMMENT);
						break;
					case R.id.button_comment_dislike:
						doVoteComment(VOTE_DISLIKE_COMMENT);
						break;
					case R.id.button_comment_translate:
						doTranslateComment();
						break;
					case R.id.button_comment_spam:
						// Own comments offer deletion; others offer a spam report.
						if (c.getUserId() == User.getCurrentUserId()) {
							showDialog(DIALOG_CONFIRM_DELETE_COMMENT);
						} else {
							showDialog(DIALOG_CONFIRM_SPAM_COMMENT);
						}
						break;
					}
				}
			};
			holder.content_bg.setOnClickListener(buttonsListener);
			holder.likeComment.setText(String.valueOf(c.getCommentLikesCount()));
			holder.likeComment.setOnClickListener(buttonsListener);
			holder.dislikeComment.setText(String.valueOf(c.getCommentDislikesCount()));
			holder.dislikeComment.setOnClickListener(buttonsListener);
			holder.reportComment.setOnClickListener(buttonsListener);
			holder.translateComment.setOnClickListener(buttonsListener);
			// Enabled state is set explicitly both ways because a recycled row may carry the
			// disabled state from the user's own comment.
			if (c.getUserId() == User.getCurrentUserId()) {
				holder.likeComment.setEnabled(false);
				holder.dislikeComment.setEnabled(false);
			} else {
				holder.likeComment.setEnabled(true);
				holder.dislikeComment.setEnabled(true);
			}
			// Shows the net score only when positive; for example, 5 likes and 2 dislikes show
			// "3", while 2 and 2 hide the label.
			if (c.getCommentLikesCount() - c.getCommentDislikesCount() > 0) {
				holder.likes.setText(String.valueOf(c.getCommentLikesCount() - c.getCommentDislikesCount()));
				holder.likes.setVisibility(View.VISIBLE);
			} else {
				holder.likes.setVisibility(View.GONE);
			}
			return convertView;
		}

		class ViewHolder {
			ImageView avatar;
			TextView content;
			TextView info1;
			TextView info2;
			View buttons;
			Button likeComment;
			Button dislikeComment;
			ImageButton translateComment;
			ImageButton reportComment;
			View content_bg;
			TextView likes;
		}
	}

	/**
	 * Returns null when no id is given or the request throws; only a non-null post is shown, and
	 * the waiting dialog is hidden either way.
	 */
	private class FetchPostTask extends AsyncTask<Integer, Exception, Post> {
		@Override
		protected void onPreExecute() {
			showWaitingDialog();
		}

		@Override
		protected Post doInBackground(Integer... params) {
			Post post = null;
			try {
				if (params.length > 0) {
					post = Post.get(params[0]);
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				publishProgress(e);
			}
			return post;
		}

		@Override
		protected void onProgressUpdate(Exception... e) {
			if (e.length > 0) {
				UIUtilities.showToast(ViewPostActivity.this, e[0]);
			}
		}

		@Override
		protected void onPostExecute(Post post) {
			if (post != null) {
				mPost = post;
				showPost(false);
			}
			hideWaitingDialog();
		}

		@Override
		public void onCancelled() {
			hideWaitingDialog();
		}
	}

	/**
	 * The vote kind is stored in doInBackground, and the progress and completion callbacks read it
	 * to pick their messages.
	 */
	private class VoteTask extends AsyncTask<Integer, Exception, Boolean> {
		private int vote;

		@Override
		protected void onPreExecute() {
			showWaitingDialog();
		}

		@Override
		protected Boolean doInBackground(Integer... vote) {
			boolean success = false;
			try {
				this.vote = vote[0];
				switch (this.vote) {
				case VOTE_LIKE:
					success = mPost.like();
					break;
				case VOTE_DISLIKE:
					success = mPost.dislike();
					break;
				case VOTE_REPORT:
					success = mPost.report();
					break;
				case VOTE_LIKE_COMMENT:
					success = mSelectedComment.like();
					break;
				case VOTE_DISLIKE_COMMENT:
					success = mSelectedComment.dislike();
					break;
				case VOTE_REPORT_COMMENT:
					success = mSelectedComment.report();
					break;
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				publishProgress(e);
			}
			return success;
		}

		/**
		 * Any failure is reported as a repeat vote, with the wording chosen by vote kind; for
		 * example, VOTE_DISLIKE_COMMENT (4) gives the already-disliked message, and either report
		 * kind falls through to already-reported.
		 */
		@Override
		protected void onProgressUpdate(Exception... e) {
			int error = R.string.error_already_reported;
			if (vote == VOTE_LIKE || vote == VOTE_LIKE_COMMENT) {
				error = R.string.error_already_liked;
			} else if (vote == VOTE_DISLIKE || vote == VOTE_DISLIKE_COMMENT) {
				error = R.string.error_already_disliked;
			}
			UIUtilities.showToast(ViewPostActivity.this, error);
		}

		/**
		 * Reports only get a thank-you; a post vote redraws the post counts, and a comment vote
		 * refreshes the list so the comment counts redraw.
		 */
		@Override
		protected void onPostExecute(Boolean success) {
			if (success) {
				if (vote == VOTE_REPORT || vote == VOTE_REPORT_COMMENT) {
					UIUtilities.showToast(ViewPostActivity.this, R.string.thanks_for_reporting_spam);
				} else {
					if (vote == VOTE_LIKE || vote == VOTE_DISLIKE) {
						updateVoteButton();
					} else if (vote == VOTE_LIKE_COMMENT || vote == VOTE_DISLIKE_COMMENT) {
						mCommentAdapter.notifyDataSetChanged();
					}
					UIUtilities.showToast(ViewPostActivity.this, R.string.thanks_for_voting);
				}
			}
			hideWaitingDialog();
		}

		@Override
		public void onCancelled() {
			hideWaitingDialog();
		}
	}

	/**
	 * Sends the trimmed text with the stored latitude, longitude and address string; on success it
	 * refreshes the list, clears the field, redraws the subscription icon from mPost and shows a
	 * short toast.
	 */
	private class CreateCommentTask extends AsyncTask<String, Exception, Comment> {
		@Override
		protected void onPreExecute() {
			showWaitingDialog();
		}

		@Override
		protected Comment doInBackground(String... params) {
			Comment c = null;
			try {
				c = mPost.createComment(params[0], mLoc.getLatitude(), mLoc.getLongitude(), mAddressString);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				publishProgress(e);
			}
			return c;
		}

		@Override
		protected void onProgressUpdate(Exception... e) {
			if (e.length > 0) {
				UIUtilities.showToast(ViewPostActivity.this, e[0]);
			}
		}

		@Override
		protected void onPostExecute(Comment comment) {
			if (comment != null) {
				mCommentAdapter.notifyDataSetChanged();
				clearCommentField();
				updateSubButton();
				UIUtilities.showToast(ViewPostActivity.this, R.string.success_comment_created, false);
			}
			hideWaitingDialog();
		}

		@Override
		public void onCancelled() {
			hideWaitingDialog();
		}
	}

	/**
	 * On success the post is also removed from the application's post store before the screen
	 * closes, so other screens reading that store no longer get it.
	 */
	private class DeletePostTask extends AsyncTask<Void, Exception, Boolean> {
		@Override
		protected void onPreExecute() {
			showWaitingDialog();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean success = false;
			try {
				success = mPost.delete();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				publishProgress(e);
			}
			return success;
		}

		@Override
		protected void onProgressUpdate(Exception... e) {
			UIUtilities.showToast(ViewPostActivity.this, e[0]);
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (success) {
				((PellaVoApplication) getApplication()).deletePost(mPost.getId());
				UIUtilities.showToast(ViewPostActivity.this, R.string.success_post_deleted);
				finish();
			}
			hideWaitingDialog();
		}

		@Override
		public void onCancelled() {
			hideWaitingDialog();
		}
	}

	/**
	 * Deletes mSelectedComment through the post; the list is then refreshed from the adapter's
	 * backing list.
	 */
	private class DeleteCommentTask extends AsyncTask<Void, Exception, Boolean> {
		@Override
		protected void onPreExecute() {
			showWaitingDialog();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean success = false;
			try {
				success = mPost.deleteComment(mSelectedComment);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				publishProgress(e);
			}
			return success;
		}

		@Override
		protected void onProgressUpdate(Exception... e) {
			UIUtilities.showToast(ViewPostActivity.this, e[0]);
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (success) {
				mCommentAdapter.notifyDataSetChanged();
				UIUtilities.showToast(ViewPostActivity.this, R.string.success_comment_deleted);
			}
			hideWaitingDialog();
		}

		@Override
		public void onCancelled() {
			hideWaitingDialog();
		}
	}

	/**
	 * Uses the inline progress bar rather than the blocking dialog, so the post stays usable while
	 * comments load.
	 */
	private class FetchCommentsTask extends AsyncTask<Void, Exception, Void> {
		@Override
		protected void onPreExecute() {
			mLoadingCommentsProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				mPost.fetchComments();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				publishProgress(e);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Exception... e) {
			if (e.length > 0) {
				UIUtilities.showToast(ViewPostActivity.this, e[0]);
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs after failures too, so the spinner always disappears and the list redraws with
			// whatever comments are present.
			mLoadingCommentsProgress.setVisibility(View.GONE);
			mCommentAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Hides the image and shows a spinner while loading; a null bitmap is replaced by a black
	 * placeholder, and playable posts also show the play overlay.
	 */
	private class LoadImageTask extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected void onPreExecute() {
			mPostImageImageView.setVisibility(View.GONE);
			mLoadingImage.setVisibility(View.VISIBLE);
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			return mImageLoader.loadImage(params[0]);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			mLoadingImage.setVisibility(View.GONE);
			if (result != null) {
				mPostImageImageView.setImageBitmap(result);
			} else {
				mPostImageImageView.setImageResource(R.drawable.black_image);
			}
			mPostImageImageView.setVisibility(View.VISIBLE);
			if (mPost.isPlayable()) {
				findViewById(R.id.imageview_play_overlay).setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * With one item, the result is whatever Translator.translate returns. With several, each item
	 * is translated in order, its index is published after it, and the result is always true.
	 */
	private class TranslateTask extends AsyncTask<Void, Integer, Boolean> {

		private boolean updatePost;
		private boolean updateComment;
		private List<ContentResource> crs;

		public TranslateTask(boolean updatePost, boolean updateComment, ContentResource cr) {
			this.updateComment = updateComment;
			this.updatePost = updatePost;
			this.crs = new ArrayList<ContentResource>();
			this.crs.add(cr);
		}

		public TranslateTask(boolean updatePost, boolean updateComment, List<ContentResource> crs) {
			this.updateComment = updateComment;
			this.updatePost = updatePost;
			this.crs = crs;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean succ;
			if (crs.size() == 1) {
				succ = Translator.translate(crs.get(0));
			} else {
				for (int j = 0; j < crs.size(); j++) {
					Translator.translate(crs.get(j));
					publishProgress(j);
				}
				succ = true;
			}
			return succ;
		}

		/**
		 * Index 0 redraws the post text when posts are included; every other index refreshes the
		 * comment list when comments are included. For a post with two comments, indexes 0, 1 and
		 * 2 give one post redraw and two list refreshes.
		 */
		protected void onProgressUpdate(Integer... values) {
			if (values[0] == 0 && updatePost) {
				updatePostText();
			} else if (updateComment) {
				mCommentAdapter.notifyDataSetChanged();
			}
		}

		/**
		 * Runs a final redraw of whichever parts the flags select, but only when the task reports
		 * success.
		 */
		@Override
		protected void onPostExecute(Boolean succ) {
			if (succ) {
				if (updatePost) {
					updatePostText();
				}
				if (updateComment) {
					mCommentAdapter.notifyDataSetChanged();
				}
			}
		}
	}
}
