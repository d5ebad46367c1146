/*
 * Composes a new post from text, at most one image or video attachment and the device location,
 * then saves it. Location results arrive through onAddressFound from the parent LocationActivity.
 * A precise fix can trigger a second lookup on a randomly shifted copy, so the user can switch
 * between exact and fuzzy addresses; that choice is stored in shared preferences. Pressing create
 * passes a sign-in check and a one-time content warning before doCreatePostTask runs.
 * doCreatePostTask saves text-only posts in a CreatePostTask and hands posts with media to
 * BackgroundPostService. State that must outlive a configuration change travels in LoadedData,
 * including a running task, which is then pointed at the new screen.
 */
package com.pellavo.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.InputFilter;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.pellavo.android.R;
import com.pellavo.android.PellaVoApplication;
import com.pellavo.android.service.BackgroundPostService;
import com.pellavo.api.Channel;
import com.pellavo.api.Post;
import com.pellavo.api.RestException;
import com.pellavo.api.User;
import com.pellavo.common.util.ImageDrawableLoader;
import com.pellavo.common.view.TextUtilities;
import com.pellavo.common.view.UIUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Activity responsible for creating a new post.
 */
public class NewPostActivity extends LocationActivity {

	private static final String TAG = " ** NewPostActivity ** ";

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 * ACTIVITY_SETUP has no case there, so returning from setup falls to the default branch and
	 * changes nothing; the user has to tap create again.
	 */
	private static final int ACTIVITY_VOICE_RECOGNITION = 0;

	private static final int ACTIVITY_PICK_PICTURE = 1;

	private static final int ACTIVITY_TAKE_PICTURE = 2;

	private static final int ACTIVITY_PICK_VIDEO = 3;
	
	private static final int ACTIVITY_TAKE_VIDEO = 4;
	
	private static final int ACTIVITY_SWITCH_CHANNEL = 5;

	private static final int ACTIVITY_SETUP = 9;
	
	/**
	 * Dialog ids passed to showDialog; onCreateDialog builds the matching dialog the first time
	 * each id is shown.
	 */
	private static final int DIALOG_CONFIRM_CLEAR = 1;
	
	private static final int DIALOG_GET_IMAGE = 2;
	
	private static final int DIALOG_GET_VIDEO = 3;
	
	private static final int DIALOG_CONTENT_WARNING = 4;
	
	/**
	 * Seconds, passed as EXTRA_DURATION_LIMIT when the camera records video.
	 */
	private static final int VIDEO_DURATION_LIMIT = 60;

	/**
	 * Maximum characters in the content field. It is enforced as the user types by a LengthFilter,
	 * not checked when posting.
	 */
	private static final int CONTENT_LENGTH_LIMIT = 250;

	/**
	 * 2097152 bytes is 2 * 1024 * 1024. Larger files are refused by getVideoFile and by the
	 * original-file fallback in getThumbnailFile.
	 */
	private static final long FILE_SIZE_LIMIT = 2097152L;

	/**
	 * The camera writes captured photos to CAPTURED_IMAGE inside this directory; startTakePicture
	 * creates the directory if it is missing.
	 */
	private static final String HOME_DIR = "/sdcard/pellavo";
	
	private static final String CAPTURED_IMAGE = HOME_DIR + "/captured_image.jpg";

	private SharedPreferences mSP;

	/**
	 * When true, getLocation, getAddress and the address text use the fuzzy values instead of the
	 * precise ones. loadPreferences replaces this default with the stored choice.
	 */
	private boolean useFuzzy = false;
	
	/**
	 * Precise fix and its address, set by onAddressFound for any provider other than "fuzzy".
	 */
	private Location mLoc;

	private Address mAddress;
	
	/**
	 * Randomly shifted copy of mLoc and its address, produced by checkFuzzyAddress.
	 */
	private Location mFuzzyLoc;

	private Address mFuzzyAddress;

	/**
	 * Attachment file paths. setImage and setVideo keep at most one of mImage and mVideo non-null.
	 */
	private String mImage;
	
	private String mVideo;

	private TextView mChannelName;
	
	private ImageView mChannelLogo;
	
	private EditText mPostContentEditText;

	private Button mCreatePostButton;
	
	private Button mChangeAddressButton;

	private Button mResetButton;
	
	private Button mAttachPictureButton;
	
	private Button mAttachVideoButton;
	
	private Button mMicrophoneButton;

	private TextView mAddressTextView;

	/**
	 * Read from the application's current channel, and read again after the channel switcher
	 * returns.
	 */
	private Channel mChannel;

	private ImageDrawableLoader mImageLoader;
	
	private GoogleAnalyticsTracker tracker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    tracker = GoogleAnalyticsTracker.getInstance();
	    tracker.start("UA-00000000-0", this);
		
		mImageLoader = new ImageDrawableLoader(this);

		mChannel = ((PellaVoApplication) this.getApplication()).getCurrentChannel();
		
		// loadPreferences must run before setupViews, because setupViews sets the address button
		// label from useFuzzy. setupViews must run before updateChannel, which writes into the
		// views it finds.
		loadPreferences();

		setupViews();

		updateChannel();
		
		// load most recent data
		Object data = getLastNonConfigurationInstance();
		// Non-null only when this instance replaces one destroyed by a configuration change; it is
		// the LoadedData built in onRetainNonConfigurationInstance.
		if (data != null) {
			onLoadNonConfigurationInstance(data);
		} else {
			onLoadFromScratch();
		}
		
		tracker.trackPageView("/posts/new");
	    tracker.dispatch();
	}

	@Override
	protected void onDestroy() {
		// Dismisses the progress dialog so it is not left attached to a window that is going away.
		hideWaitingDialog();
		tracker.stop();
		tracker = null;
		super.onDestroy();
	}
	
	private void loadPreferences() {
		mSP = this.getSharedPreferences("PellaVo", MODE_PRIVATE);
		// Defaults to true, so fuzzy location is used until the user switches it off.
		useFuzzy = mSP.getBoolean(
				"pellavo.use_fuzzy_location", true);
	}

	/**
	 * Load everything from scratch
	 */
	private void onLoadFromScratch() {
		// flash channel switch tip
		if (!mSP.getBoolean("pellavo.switch_channel_tip", false)) {
			// The flag is written after the first flash, so the tip is shown on only one fresh
			// start.
			flashTip();
			mSP.edit().putBoolean("pellavo.switch_channel_tip", true).commit();
		}
	}

	/**
	 * Inform user that tapping the top bar can switch channel
	 */
	private void flashTip() {
		View channelTip = findViewById(R.id.tip);
		AnimationSet tipAnim = new AnimationSet(false);
		tipAnim.addAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
		Animation fadeout = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		// The fade-out starts 6000 ms into the set, so the tip fades in and stays visible for
		// about six seconds before fading.
		fadeout.setStartOffset(6000);
		tipAnim.addAnimation(fadeout);
		channelTip.startAnimation(tipAnim);
	}

	private void onLoadNonConfigurationInstance(Object data) {
		LoadedData ld = (LoadedData) data;
		mImage = ld.image;
		mVideo = ld.video;
		// Location state is restored only if a precise fix had arrived. Otherwise the address
		// button stays disabled, as setupViews left it, until onAddressFound runs.
		if (ld.location != null) {
			mLoc = ld.location;
			mAddress = ld.address;
			mFuzzyLoc = ld.fuzzyLocation;
			mFuzzyAddress = ld.fuzzyAddress;
			this.useFuzzy = ld.useFuzzy;

			updateAddressText();
			updateChangeAddressButtonText();
			
			mChangeAddressButton.setEnabled(true);
		}
		// Button states are recomputed from the restored attachment paths.
		updateMediaButtons();
		updateCreatePostButton();
		// A save still running reports to this screen now.
		if (ld.task != null && ld.task.getStatus() != AsyncTask.Status.FINISHED) {
			mCreatePostTask = ld.task;
			mCreatePostTask.activity = this;
			showWaitingDialog();
		}
	}

	/**
	 * Carries location, address, fuzzy choice, attachment paths and a running save across a
	 * configuration change. It holds no views.
	 */
	public Object onRetainNonConfigurationInstance() {
		return new LoadedData(mLoc, mAddress, mFuzzyLoc, mFuzzyAddress,
				useFuzzy, mImage, mVideo, mCreatePostTask);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	private void setupViews() {
		setContentView(R.layout.new_post);

		// tap the channel bar to switch channel
		final View channelBar = this.findViewById(R.id.channel_bar);
		channelBar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onSwitchChannel();
			}
		});
		
		mChannelName = (TextView) this.findViewById(R.id.textview_channel_name);
		
		mChannelLogo = (ImageView) this.findViewById(R.id.imageview_channel_logo);

		// Button to cancel
		final View cancelButton = findViewById(R.id.button_cancel_create_post);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onCancel();
			}
		});
		
		// Create post button
		mCreatePostButton = (Button) findViewById(R.id.button_create_post);
		// Stays disabled until there is content or an attachment. The TextWatcher below and
		// updateCreatePostButton enable it.
		mCreatePostButton.setEnabled(false);
		mCreatePostButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A user id of zero or less is treated as no signed-in user, and the setup screen
				// opens instead of posting.
				if (User.getCurrentUserId() <= 0) {
					startActivityForResult(new Intent(NewPostActivity.this, SetupActivity.class), ACTIVITY_SETUP);
				} else {
					// The warning dialog appears until its OK button has been pressed once; OK
					// stores this flag and then posts.
					if (mSP.getBoolean("pellavo.saw_content_warning", false)) {
						doCreatePostTask();
					} else {
						showDialog(DIALOG_CONTENT_WARNING);
					}
				}
			}
		});

		// Contents field 
		mPostContentEditText = (EditText) findViewById(R.id.edittext_post_content);
		final InputFilter[] ifs = new InputFilter[1];
		ifs[0] = new InputFilter.LengthFilter(CONTENT_LENGTH_LIMIT);
		mPostContentEditText.setFilters(ifs);
		mPostContentEditText.setHint(randomHint());
		mPostContentEditText
				.addTextChangedListener(new android.text.TextWatcher() {
					// beforeTextChanged runs before onTextChanged for every edit, so oldContent
					// holds the text as it was before the edit.
					private String oldContent;
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						// Only changes between empty and non-empty touch the buttons. Typing "a"
						// into an empty field enables both. Deleting the last character disables
						// reset, and disables create unless an attachment exists. Lengths here are
						// untrimmed, so a lone space enables create, and doCreatePostTask then
						// rejects it after trimming.
						if (oldContent.length() == 0 && s.length() > 0) {
							// enable create and reset buttons
							mCreatePostButton.setEnabled(true);
							mResetButton.setEnabled(true);
						} else if (oldContent.length() > 0 && s.length() == 0) {
							if (mImage == null && mVideo == null) {
								mCreatePostButton.setEnabled(false);
							}
							mResetButton.setEnabled(false);
						}
					}

					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
						oldContent = s.toString();
					}

					public void afterTextChanged(Editable s) {
					}
				});

		// Address text
		mAddressTextView = (TextView) findViewById(R.id.address);
		
		// Change address button
		mChangeAddressButton = (Button) findViewById(R.id.button_change_address);
		updateChangeAddressButtonText();
		// Enabled once onAddressFound delivers a precise fix.
		mChangeAddressButton.setEnabled(false);
		mChangeAddressButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changeAddressType();
			}
		});
		
		// Picture button
		mAttachPictureButton = (Button) findViewById(R.id.button_attach_picture);
		mAttachPictureButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With an image attached, the button removes it; otherwise it opens the camera.
				// Picking from the gallery is reached through the options menu.
				if (mImage != null) {
					setImage(null);
				}
				else {
					startTakePicture();
				}
			}
		});

		// Video button
		mAttachVideoButton = (Button) findViewById(R.id.button_attach_video);
		mAttachVideoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mVideo != null) {
					setVideo(null);
				}
				else {
					startTakeVideo();
				}
			}
		});
		
		// Voice input button
		mMicrophoneButton = (Button) findViewById(R.id.button_microphone);
		PackageManager pm = getPackageManager();
		// Lists the activities that can handle speech recognition. An empty list means none is
		// installed, so the microphone button is disabled and gets no listener.
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(
				RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		if (activities.size() != 0) {
			mMicrophoneButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startVoiceRecognition();
				}
			});
		} else {
			mMicrophoneButton.setEnabled(false);
		}

		// Reset button
		mResetButton = (Button) findViewById(R.id.button_clear_text);
		// Enabled by the TextWatcher once the field has text.
		mResetButton.setEnabled(false);
		mResetButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clearContent();
			}
		});
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.newpost, menu);
    	return super.onCreateOptionsMenu(menu);
	}
	
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	return super.onPrepareOptionsMenu(menu);
    }

	@Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
    	// The menu offers the gallery pickers for video and picture. Other items go to the
    	// superclass, and handled ones return true.
    	switch (item.getItemId()) {
    	case R.id.menu_item_pick_video:
    		startPickVideo();
    		break;
    	case R.id.menu_item_pick_picture:
    		startPickPicture();
    		break;
        default:
            return super.onMenuItemSelected(featureId, item);
    	}
    	return true;
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		// Stays null for an unknown id, which then yields no dialog.
		AlertDialog ad = null;
		switch (id) {
		case DIALOG_CONFIRM_CLEAR:
			ad = new AlertDialog.Builder(this).setMessage(
					R.string.dialog_clear_confirm_message).setCancelable(true)
					.setPositiveButton(R.string.dialog_clear_confirm_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int id) {
									dialog.dismiss();
									// Clearing the text fires the TextWatcher, which disables
									// reset, and also create when nothing is attached.
									mPostContentEditText.setText("");
								}
							})
					.setNeutralButton(R.string.dialog_clear_confirm_cancel,
							new DialogInterface.OnClickListener() {
						        public void onClick(DialogInterface dialog, int which) {
						            dialog.cancel();
						        }
							}).create();
			break;
		case DIALOG_GET_IMAGE:
			ad = new AlertDialog.Builder(this).setTitle(R.string.dialog_get_image_title).setCancelable(true)
				.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				})
				.setItems(R.array.get_image, new DialogInterface.OnClickListener() {
			        @Override
					public void onClick(DialogInterface dialog, int which) {
			            // which is the position in the get_image array: 0 opens the camera, 1
			            // opens the picker.
			            if (which == 0) {
			            	startTakePicture();
			            } else if (which == 1) {
			            	startPickPicture();
			            }
			        }
			    })
				.create();
			break;
		case DIALOG_GET_VIDEO:
			ad = new AlertDialog.Builder(this).setTitle(R.string.dialog_get_video_title).setCancelable(true)
				.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				})
				.setItems(R.array.get_video, new DialogInterface.OnClickListener() {
			        @Override
					public void onClick(DialogInterface dialog, int which) {
			            // Same layout as the image list: 0 records with the camera, 1 picks an
			            // existing video.
			            if (which == 0) {
			            	startTakeVideo();
			            } else if (which == 1) {
			            	startPickVideo();
			            }
			        }
			    })
				.create();
			break;
		case DIALOG_CONTENT_WARNING:

			ad = new AlertDialog.Builder(this)
				.setIcon(R.drawable.dialog_warning)
				.setTitle(R.string.dialog_content_warning_title)
				.setMessage(R.string.dialog_content_warning_message)
				.setCancelable(true)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						// Acceptance is stored before posting, so later taps on create skip this
						// dialog.
						mSP.edit().putBoolean("pellavo.saw_content_warning", true).commit();
						doCreatePostTask();
					}
				})
				.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setNeutralButton(R.string.dialog_about_tos, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Opens the terms page, built from the website_domain string resource, in
						// whatever app handles ACTION_VIEW.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.parse("http://" + getString(R.string.website_domain) + "/terms")));
					}
				})
				.create();
			break;
		}
		return ad;
	}

	// ======================================
	// location handling
	// ======================================
	
	protected void onLocationFail() {
		UIUtilities.showToast(this, R.string.error_location_required, true);
	}
	
	/**
	 * Called with each geocoding result. Provider "fuzzy" marks results of the shifted lookup made
	 * by checkFuzzyAddress; any other provider is treated as a precise fix. A precise fix in fuzzy
	 * mode starts that lookup, and the address text is not updated until the fuzzy result arrives.
	 */
	protected void onAddressFound(Location loc, Address detail, Address fuzzy) {
		if (loc != null) {
			if (loc.getProvider().equals("fuzzy")) {
				mFuzzyLoc = loc;
				mFuzzyAddress = fuzzy;
				updateAddressText();
			} else {
				mLoc = loc;
				mAddress = detail;
				if (useFuzzy) {
					checkFuzzyAddress();
				} else {
					updateAddressText();
				}
				mChangeAddressButton.setEnabled(true);
			}
		}
	}
	
	private void checkFuzzyAddress() {
		// Copies the fix so the random shift does not alter mLoc.
		Location loc = new Location(mLoc);
		loc.setLatitude(loc.getLatitude() + randomOffset());
		loc.setLongitude(loc.getLongitude() + randomOffset());
		loc.setProvider("fuzzy");
		// The result is expected to come back through onAddressFound, where the "fuzzy" provider
		// routes it to the fuzzy fields.
		checkAddress(loc);
	}
	
	private void changeAddressType() {
		// Each switch into fuzzy mode draws a new random offset, so the fuzzy address can differ
		// each time. "..." shows until that lookup returns.
		useFuzzy = !useFuzzy;
		
		updateChangeAddressButtonText();

		if (useFuzzy) {
			mAddressTextView.setText("...");
			checkFuzzyAddress();
		} else {
			updateAddressText();
		}
		
		mSP.edit().putBoolean("pellavo.use_fuzzy_location", useFuzzy).commit();
	}
	
	private double randomOffset() {
		// Math.random() is in [0, 1), so the result is in [-0.005, 0.005) degrees. For example,
		// 0.8 gives 0.3 / 100 = 0.003. Latitude and longitude each get their own draw.
		return (Math.random() - 0.5) / 100;
	}
	
	private String randomHint() {
		String[] hints = this.getResources().getStringArray(R.array.post_hint);
		// Math.random() is below 1, so the index is in [0, length - 1]. For example, with 4 hints,
		// 0.99 gives 3.
		return hints[(int)(Math.random() * hints.length)];
	}

	private void updateChangeAddressButtonText() {
		// The label names the other mode: in fuzzy mode the button offers the detailed address,
		// and the reverse.
		mChangeAddressButton.setText(useFuzzy ? R.string.button_detailed_address : R.string.button_fuzzy_address);
	}
	
	private void updateAddressText() {
		// The chosen address is null until its lookup returns; the not-available text is shown
		// then.
		Address addr = useFuzzy ? mFuzzyAddress : mAddress;
		if (addr == null) {
			mAddressTextView.setText(getString(R.string.error_address_na));
		} else {
			mAddressTextView.setText(TextUtilities.getAddress(addr));
		}
		mAddressTextView.setTextColor(useFuzzy ? getResources().getColor(R.color.fuzzy_address) : getResources().getColor(R.color.exact_address));
		mAddressTextView.postInvalidate();
	}
	
	// ======================================
	// UI updates
	// ======================================
	
	private ProgressDialog mProgressDialog;

	private void showWaitingDialog() {
		try {
			// Created on first use and reused afterwards. Cancelling it only hides it, because no
			// cancel listener stops the task.
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(this);
				mProgressDialog.setMessage(this.getString(R.string.wait));
				mProgressDialog.setCancelable(true);
			}
			mProgressDialog.show();
		} catch (Exception e) {
			// Failures here are logged instead of thrown.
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

	private void updateChannel() {
        mChannelName.setText(mChannel.getName());
        mImageLoader.displayImage(mChannel.getLogo(), mChannelLogo);
	}
	
	/**
	 * Call this method when the image or video file path is updated
	 */
	private void updateMediaButtons() {
		// Icon and label show whether a file is attached. With one attached, the label offers
		// removal, which matches what the click handlers do.
		mAttachPictureButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(mImage == null ? R.drawable.button_attach_picture : R.drawable.button_attach_picture_done), null, null);
		mAttachPictureButton.setText(mImage == null ? R.string.button_take_picture : R.string.button_remove_picture);
		mAttachVideoButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(mVideo == null ? R.drawable.button_attach_video : R.drawable.button_attach_video_done), null, null);
		mAttachVideoButton.setText(mVideo == null ? R.string.button_take_video : R.string.button_remove_video);
	}
	
	private void updateCreatePostButton() {
		// Content is trimmed here, so whitespace alone does not count; any attachment is enough on
		// its own.
		mCreatePostButton.setEnabled(mPostContentEditText.getText().toString().trim().length() > 0 || mImage != null || mVideo != null);
	}
	
	private void setImage(String fileName) {
		mImage = fileName;
		// Attaching one kind of media drops the other, and setImage(null) clears both.
		mVideo = null;
		updateMediaButtons();
		updateCreatePostButton();
	}
	
	private void setVideo(String fileName) {
		mVideo = fileName;
		mImage = null;
		updateMediaButtons();
		updateCreatePostButton();
	}
	
	private Location getLocation() {
		// Returns null until the lookup for the selected mode has returned.
		return useFuzzy ? mFuzzyLoc : mLoc;
	}
	
	private String getAddress() {
		return useFuzzy ? TextUtilities.getAddress(mFuzzyAddress) : TextUtilities.getAddress(mAddress);
	}

	// ======================================
	// event processing
	// ======================================
	
	private CreatePostTask mCreatePostTask;

	private void doCreatePostTask() {
		final String content = mPostContentEditText.getText().toString().trim();

		// Checks run in order: a location for the chosen mode, then some content or an attachment,
		// then no save still running. Only the first failing check shows a toast.
		if (getLocation() == null) {
			UIUtilities.showToast(this, R.string.error_location_required, true);
		} else if (content.length() == 0 && mImage == null && mVideo == null) {
			UIUtilities.showToast(this, R.string.error_empty_content);
		} else if (mCreatePostTask != null
				&& mCreatePostTask.getStatus() != AsyncTask.Status.FINISHED) {
			UIUtilities.showToast(this, R.string.error_still_working_on_previous);
		} else {
			
			// Coordinates and address follow the exact-or-fuzzy choice at the moment of posting;
			// the timestamp is the current time.
			Post p = Post.build(content,
					getLocation().getLatitude(),
					getLocation().getLongitude(),
					mChannel.getId(),
					getAddress(),
					null,
					mImage,
					mVideo,
					new Date(System.currentTimeMillis())
				);
			
			// posts with media are always uploaded in the background
			if (mImage == null && mVideo == null) {
			
				// execute returns the task itself, so the cast keeps the reference that
				// onRetainNonConfigurationInstance carries over.
				mCreatePostTask = (CreatePostTask) new CreatePostTask().execute(p);
			} else {
				// true asks the background service to try the upload right away; this screen then
				// finishes.
				doPostLater(p, true);
			}
		}
	}

	private void onCancel() {
		this.setResult(RESULT_CANCELED);
		this.finish();
	}

	private void onSwitchChannel() {
		startActivityForResult(new Intent(this, ChannelsActivity.class), ACTIVITY_SWITCH_CHANNEL);
	}
	
	private void clearContent() {
		String content = mPostContentEditText.getText().toString();
		// Text longer than 100 characters is cleared only after DIALOG_CONFIRM_CLEAR confirms it;
		// shorter text is cleared at once.
		if (content.length() > 100) {
			// ask for confirmation
			showDialog(DIALOG_CONFIRM_CLEAR);
		} else {
			mPostContentEditText.setText("");
		}
	}

	private void startVoiceRecognition() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		// The free-form model suits dictated text. The first result is appended in
		// onActivityResult.
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		startActivityForResult(intent, ACTIVITY_VOICE_RECOGNITION);
	}

	private void startPickPicture() {
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		// CATEGORY_OPENABLE limits choices to content that can be opened as a stream.
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("image/*");
		startActivityForResult(i, ACTIVITY_PICK_PICTURE);
	}

	private void startPickVideo() {
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("video/*");
		startActivityForResult(i, ACTIVITY_PICK_VIDEO);
	}

	private void startTakePicture() {
		// mkdir creates only the last directory in the path.
		File home = new File(HOME_DIR);
		if (!home.exists()) {
			home.mkdir();
		}
		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// EXTRA_OUTPUT makes the camera write the full photo to CAPTURED_IMAGE, which is why
		// onActivityResult reads that file and not the returned intent.
		i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(CAPTURED_IMAGE)));
		startActivityForResult(i, ACTIVITY_TAKE_PICTURE);
	}

	 private void startTakeVideo() {
		Intent i = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		// Quality 0 asks the camera for low-quality video.
		i.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
		i.putExtra(MediaStore.EXTRA_DURATION_LIMIT, VIDEO_DURATION_LIMIT);
		startActivityForResult(i, ACTIVITY_TAKE_VIDEO);
	}
	 
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results other than RESULT_OK, such as a cancelled picker, are ignored and the current
		// attachment stays.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case ACTIVITY_VOICE_RECOGNITION:
				ArrayList<String> thingsYouSaid = data
						.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				if (thingsYouSaid.size() > 0) {
					// Only the first recognition result is used. The trailing space separates it
					// from the next dictation.
					mPostContentEditText.append(thingsYouSaid.get(0) + " ");
				}
				break;

			case ACTIVITY_PICK_PICTURE:
				// The data string is a content URI, whose last path segment getThumbnailFile reads
				// as the image id.
				setImage(getThumbnailFile(data.getDataString()));
				break;
				
			case ACTIVITY_TAKE_PICTURE:
				try {
					// insertImage copies the captured file into the media store and returns a
					// content URI string, which getThumbnailFile expects. The temporary file is
					// deleted only when both calls succeed. Any failure is logged and leaves the
					// current attachment as it was.
					String imagePath = MediaStore.Images.Media.insertImage(getContentResolver(),
							CAPTURED_IMAGE, 
							DateFormat.format("yyyy-MM-dd kk.mm.ss", System.currentTimeMillis()) + ".jpg", 
							null);
					setImage(getThumbnailFile(imagePath));
					// remove temporary file
					new File(CAPTURED_IMAGE).delete();
				} catch (Throwable e) {
					Log.e(TAG, "fail to store captured image", e);
				}
				break;

			case ACTIVITY_PICK_VIDEO:
			case ACTIVITY_TAKE_VIDEO:
				// Both requests turn the returned URI into a file path. A null path, from a
				// missing row or an oversized file, clears the attachment through setVideo.
				setVideo(getVideoFile(data.getData()));
				break;

			case ACTIVITY_SWITCH_CHANNEL:
				// The channel switcher is expected to have updated the application's current
				// channel, so it is read again here.
				mChannel = ((PellaVoApplication) this.getApplication()).getCurrentChannel();
				updateChannel();
				break;

			default:
				break;
			}
		}
	}

	private String getThumbnailFile(String imagePath) {
		try {
			// Selects the mini thumbnail of the image whose id is the URI's last segment; a URI
			// ending in /42 gives IMAGE_ID=42.
			String where = MediaStore.Images.Thumbnails.KIND + "=" + MediaStore.Images.Thumbnails.MINI_KIND + 
					" and " + MediaStore.Images.Thumbnails.IMAGE_ID + "=" + Uri.parse(imagePath).getLastPathSegment();
			// request thumbnail if not exists
			MediaStore.Images.Thumbnails.getThumbnail(this.getContentResolver(), Integer.parseInt(Uri.parse(imagePath).getLastPathSegment()), MediaStore.Images.Thumbnails.MINI_KIND, null);
			// now query
			Cursor c = managedQuery(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, null, where, null, null);
			if (c.moveToFirst()) {
				// The thumbnail's file path is returned, so the attached file is the mini
				// thumbnail, not the original image.
				return c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA));
			}
			Log.e(TAG, " !!! no thumbnail found for: " + where);

			// fall back to the original file if it is small enough
			c = managedQuery(Uri.parse(imagePath), null, null, null, null);
			if (c != null && c.getCount() > 0 && c.moveToFirst()) {
				String filePath = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
				File file = new File(filePath);
				if (file.length() <= FILE_SIZE_LIMIT) {
					return filePath;
				}
				UIUtilities.showToast(this, R.string.error_video_too_large, true);
			}
		} catch (Exception e) {
			Log.e(TAG, "fail to get thumbnail", e);
		}
		// Reached on any failure. The caller's setImage then clears the attachment.
		return null;
	}
	
	private String getVideoFile(Uri videoUri) {
		// managedQuery ties the cursor's lifecycle to this activity.
		Cursor c = managedQuery(videoUri, null, null, null, null);
		if (c != null && c.getCount() > 0 && c.moveToFirst()) {
			String filePath = c.getString(c.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
			File file = new File(filePath);
			if (file.length() <= FILE_SIZE_LIMIT) {
				return filePath;
			}
			UIUtilities.showToast(this, R.string.error_video_too_large, true);
		}
		return null;
	}
	
	/**
	 *  Background task to create a post and get response from server.
	 *  @see Post
	 */
	private class CreatePostTask extends AsyncTask<Post, RestException, Post> {
		// The screen the result goes to; after a configuration change, the new one.
		private NewPostActivity activity = NewPostActivity.this;
		
		@Override
		protected void onPreExecute() {
			showWaitingDialog();
		}
		
		@Override
		protected Post doInBackground(Post... params) {
			// p starts as the unsaved input, so a failed save still returns a post for
			// onPostExecute to queue.
			Post p = params[0];
			try {
				p = params[0].save();
			} catch (RestException e) {
				Log.e(TAG, "Create post failed: " + e.getMessage(), e);
				// publishProgress carries the error to the UI thread, where onProgressUpdate shows
				// it as a toast.
				publishProgress(e);
			}
			return p;
		}

		protected void onProgressUpdate(RestException... e) {
			if (e.length > 0) {
				UIUtilities.showToast(activity, e[0]);
			}
		}
		
		@Override
		protected void onPostExecute(Post p) {
			// An id above zero means the server stored the post. Otherwise the unsaved post is
			// handed to the background service.
			if (p.getId() > 0) {
				((PellaVoApplication) getApplication()).createPost(p);
				UIUtilities.showToast(activity, R.string.success_post_created, false);
				mSP.edit().putLong("last_post_time", System.currentTimeMillis()).commit();
				// The caller receives the new post's id under show_post_id.
				activity.setResult(RESULT_OK, new Intent().putExtra("show_post_id", p.getId()));
				activity.finish();
			} else {
				// false asks the service not to retry immediately, since this attempt just failed.
				activity.doPostLater(p, false);
			}
			activity.hideWaitingDialog();
		}
		
		@Override
		public void onCancelled() {
			activity.hideWaitingDialog();
		}
	}

	private void doPostLater(Post p, boolean tryNow) {
		// Queues the post, returns RESULT_FIRST_USER so the caller can tell it was queued rather
		// than created, and closes the screen.
		UIUtilities.showToast(this, R.string.post_later, true);
		BackgroundPostService.postLater(this, p, tryNow);
		setResult(RESULT_FIRST_USER);
		finish();
	}
	
	// ======================================
	// for preserving state
	// ======================================
	
	private static class LoadedData {
		/**
		 * Mirrors the activity's location, attachment and task fields so a new instance can pick
		 * them up in onLoadNonConfigurationInstance.
		 */
		Location location;
		Address address;
		Location fuzzyLocation;
		Address fuzzyAddress;
		boolean useFuzzy;
		String image;
		String video;
		CreatePostTask task;

		LoadedData(Location l, Address a, Location fl, Address fa, boolean use, String i, String v, CreatePostTask t) {
			location = l;
			address = a;
			fuzzyLocation = fl;
			fuzzyAddress = fa;
			useFuzzy = use;
			image = i;
			video = v;
			task = t;
		}
	}
	
}
