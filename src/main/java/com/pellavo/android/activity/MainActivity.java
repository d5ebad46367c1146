/*
 * Shows the current channel's posts as markers on a map, with one popup for the tapped post or
 * fixed item, a channel bar, and buttons and menu entries that open other screens. Every map move,
 * zoom, location jump or filter change goes through doFetchPosts, which cancels any running
 * FetchPostsTask and starts a new one. That task samples the visible bounds, can poll until they
 * stop changing, queries posts for the channel and time filter, and stores them in the application
 * object before the post overlay is refreshed. Popup state lives in currentPopupObject and
 * currentPopupOverlay and is changed through _popupOverlay and _hideCurrentPopupOverlay. A cold
 * start runs onLoadFromScratch, while a configuration change only restores the popup, and
 * returning from any started screen runs onActivityResult, which reloads state when the current
 * channel changed.
 */
package com.pellavo.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.OverlayItem;
import com.pellavo.android.R;
import com.pellavo.android.PellaVoApplication;
import com.pellavo.android.service.CheckCommentService;
import com.pellavo.api.Channel;
import com.pellavo.api.Post;
import com.pellavo.api.RestException;
import com.pellavo.api.User;
import com.pellavo.api.Version;
import com.pellavo.common.util.ImageDrawableLoader;
import com.pellavo.common.util.Pref;
import com.pellavo.common.view.EnhancedMapView;
import com.pellavo.common.view.MeOverlay;
import com.pellavo.common.view.PopupOverlay;
import com.pellavo.common.view.PopupableOverlay;
import com.pellavo.common.view.PostOverlay;
import com.pellavo.common.view.PostPopupOverlay;
import com.pellavo.common.view.SimplePopupOverlay;
import com.pellavo.common.view.UIUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivity extends MapActivity {
	private static final String TAG = "----------------------------MapActivity";

	private Channel mChannel;
	private SharedPreferences mSP;
	/**
	 * Index into R.array.time_filter_hour_values and R.array.time_filter_labels; it picks the hour
	 * value sent to Post.all as since and the checked row of the time-filter dialog.
	 */
	private int mTimeFilter;
	private GoogleAnalyticsTracker tracker;
	
	/**
	 * Request codes for startActivityForResult; onActivityResult handles ACTIVITY_SWITCH_CHANNEL
	 * on its own and treats every other code alike.
	 */
	private static final int ACTIVITY_NEW_POST = 1;
	private static final int ACTIVITY_VIEW_POST = 2;
	private static final int ACTIVITY_LIST_POSTS = 3;
	private static final int ACTIVITY_MY_PROFILE = 4;
	private static final int ACTIVITY_SWITCH_CHANNEL = 5;
	private static final int ACTIVITY_SETTINGS = 6;
	private static final int ACTIVITY_SETUP = 9; 
	private static final int MESSAGE_NEXT_POPUP = 1;
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_ADD_LAYERS = 1;
	private static final int DIALOG_TIME_FILTER = 3;
	private static final int DIALOG_ABOUT = 10;
	private static final int DIALOG_UPDATE_AVAILABLE = 1001;
	private static final int DIALOG_WHATSNEW = 1000;
	
	private EnhancedMapView mMapView;
	private MeOverlay meOverlay;
	private PopupableOverlay spillPointOverlay;
	private PostOverlay mPostOverlay;
	/**
	 * The Post or OverlayItem whose popup is open, or null; it is set and cleared together with
	 * currentPopupOverlay and is what survives a configuration change.
	 */
	private Object currentPopupObject;
	private SimplePopupOverlay mSimplePopupOverlay;
	private PostPopupOverlay mPostPopupOverlay;
	/**
	 * The popup overlay currently added to the map, either mPostPopupOverlay or
	 * mSimplePopupOverlay, or null when no popup is open.
	 */
	private PopupOverlay currentPopupOverlay;
	
	private TextView mChannelName;
	private ImageView mChannelLogo;
	private ImageDrawableLoader mImageLoader;
	private ProgressBar mLoadingProgress;
	
	/**
	 * At most one fetch is kept: doFetchPosts replaces it and doCancelFetchPosts cancels it and
	 * sets it to null.
	 */
	private FetchPostsTask mFetchPostsTask;
	private CheckUpdateTask mCheckUpdateTask;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tracker = GoogleAnalyticsTracker.getInstance();
        
        // Must run before the first doFetchPosts, since every fetch records a page view on this
        // tracker; onDestroy stops it and sets the field to null.
        tracker.start("UA-XXXXXXXX-X", 10, this);
        mImageLoader = new ImageDrawableLoader(this);
        mChannel = ((PellaVoApplication) getApplication()).getCurrentChannel();
        
        loadPreferences();
        
        setupViews();
        
        // Needs both the views from setupViews and mChannel read above, so it must stay after
        // both.
        updateChannel();
        
        // Non-null only when the activity is rebuilt after a configuration change; it then holds
        // the LoadedData from onRetainNonConfigurationInstance, and the cold-start work in
        // onLoadFromScratch is skipped.
        Object data = getLastNonConfigurationInstance();
        if (data != null) {
        	onLoadNonConfigurationInstance(data);
        } else {
        	onLoadFromScratch();
        }
    }
	
	private void loadPreferences() {
		mSP = getSharedPreferences("PellaVo", MODE_PRIVATE);
		// With no saved choice the default is the last index of the hour values, for example 3
		// when the array has four entries; the time-filter dialog saves later choices under the
		// same key.
		mTimeFilter = mSP.getInt("pellavo.time_filter", this.getResources().getIntArray(R.array.time_filter_hour_values).length - 1);
	}
	
	private void setupViews() {
		setContentView(R.layout.main);
        mMapView = (EnhancedMapView) findViewById(R.id.mapview);
        // Each call cancels the previous fetch and waits for stable bounds, so a burst of drags
        // and zooms ends in one query once the map settles.
        mMapView.setPellaVoListener(new EnhancedMapView.PellaVoListener() {
			public void onZoomOut() {
				doFetchPosts(true);
			}
			
			public void onZoomIn() {
				doFetchPosts(true);
			}
			
			public void onSingleTapConfirmed() {
				_hideCurrentPopupOverlay();
			}
			
			public void onMove() {
				doFetchPosts(true);
			}
		});
        
        mMapView.enableZoom(findViewById(R.id.button_zoom_in), findViewById(R.id.button_zoom_out));
        
        mSimplePopupOverlay = new SimplePopupOverlay(this, mMapView);
        
        // The item is built once here, but whether its overlay is on the map is decided each time
        // in updateChannel.
        OverlayItem oi = new OverlayItem(
			new GeoPoint(28720428, -88344952),
			getString(R.string.spillpoint),
			getString(R.string.spillpoint2, 92340117));
        oi.setMarker(getResources().getDrawable(R.drawable.spillpoint));
        spillPointOverlay = new PopupableOverlay(mMapView, oi);
        spillPointOverlay.setOnTapListener(new PopupableOverlay.OnTapListener() {
			public boolean onTap(OverlayItem overlayItem) {
				popupOverlay(overlayItem, true);
				return true;
			}
		});
        // Overlays draw in list order, so the location marker is added before the post markers,
        // and a popup added later draws above both.
        meOverlay = new MeOverlay(this, mMapView, getResources().getDrawable(R.drawable.ic_maps_indicator_current_position));
        mMapView.getOverlays().add(meOverlay);
        
        // Created here but added to the map only when a post popup opens in _popupOverlay; tapping
        // it opens the post's detail screen.
        mPostPopupOverlay = new PostPopupOverlay(this, mMapView);
        mPostPopupOverlay.setOnTapListener(new PostPopupOverlay.OnTapListener() {
			public boolean onTap(Post p) {
				onViewPost(p);
				return true;
			}
		});
        // Built on the application's current post list; after a fetch stores a new list, refresh()
        // is called so the markers follow it.
        mPostOverlay = new PostOverlay(this, mMapView, ((PellaVoApplication) getApplication()).getDisplayingPosts());
        mMapView.getOverlays().add(mPostOverlay);
        mPostOverlay.setOnTapListener(new PostOverlay.OnTapListener() {
			
			@Override
			public boolean onTap(Post p) {
				popupOverlay(p, true);
				return true;
			}
		});

        findViewById(R.id.button_list_view).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onListPosts();
			}
		});
        findViewById(R.id.button_new_post).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onNewPost();
			}
		});
        findViewById(R.id.button_my_profile).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onMyProfile();
			}
		});
        findViewById(R.id.button_my_location).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onMyLocation();
			}
		});
        findViewById(R.id.channel_bar).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onSwitchChannel();
			}
		});
        mChannelName = (TextView) findViewById(R.id.textview_channel_name);
        mChannelLogo = (ImageView) findViewById(R.id.imageview_channel_logo); 
        mLoadingProgress = (ProgressBar) findViewById(R.id.progressbar_loading_posts);
	}
	
	/**
	 * Carries state across a configuration change; only the popup object is kept, and the post
	 * list is read again from the application object.
	 */
	private static class LoadedData {
		Object popup;
		
		LoadedData(Object popup) {
			this.popup = popup;
		}
	}
	
	private void onLoadNonConfigurationInstance(Object data) {
		LoadedData lo = (LoadedData) data;
		// makeSureVisible is false, so the map is not moved; a null popup matches the null
		// currentPopupObject of the new instance and nothing opens.
		popupOverlay(lo.popup, false);
	}
	
	private void onLoadFromScratch() {
		CheckCommentService.schedule(this);
		// On first run the stored value is 0, so any positive version resource shows the dialog;
		// its OK button stores the version, so it appears once per version.
		if (mSP.getInt("pellavo.whatsnew_version", 0) < getResources().getInteger(R.integer.version)) {
			showDialog(DIALOG_WHATSNEW);
		}
		
		mMapView.getController().setZoom(mChannel.getInitZoomLevel());
		// With a start location the map animates there and onToLocation fetches; otherwise the
		// view is fetched at once, and the map centers on the user at the first location fix,
		// which fetches again.
		if (mChannel.hasInitLocation()) {
			onToLocation(mChannel.getInitLatE6(), mChannel.getInitLonE6());
		} else {
			meOverlay.runOnFirstFix(new Runnable() {
				public void run() {
					onMyLocation();
				}
			});
			doFetchPosts(true);
		}
		
		doCheckUpdate();
	}
	
	private void doCheckUpdate() {
		doCancelCheckUpdate();
		// A check cancelled in onPause writes no timestamp, so it is retried next time.
		if (mSP.getLong("pellavo.last_check_update_time", 0) < System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS) {
			mCheckUpdateTask = (CheckUpdateTask) new CheckUpdateTask().execute();
		}
	}
	
	private void doCancelCheckUpdate() {
		// cancel(true) interrupts the worker thread; the field is cleared in every case, so a
		// finished task is dropped too.
		if (mCheckUpdateTask != null && mCheckUpdateTask.getStatus() != AsyncTask.Status.FINISHED) {
			mCheckUpdateTask.cancel(true);
		}
		mCheckUpdateTask = null;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Location updates run only while the activity is resumed; onPause turns them off again.
		meOverlay.enableMyLocation();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// No fetch or update check keeps running behind another screen; onActivityResult starts a
		// new fetch when the channel changed or no posts are shown.
		doCancelFetchPosts();
		doCancelCheckUpdate();
		meOverlay.disableMyLocation();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Only the popup object is handed to the next instance, where
		// onLoadNonConfigurationInstance reopens it.
		return new LoadedData(currentPopupObject);
	}
	
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	@Override
	protected void onDestroy() {
		// The fetch is cancelled before the tracker is stopped and set to null, so no doFetchPosts
		// may run after this point.
		doCancelFetchPosts();
		tracker.stop();
		tracker = null;
		super.onDestroy();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.pellavo, menu);
        return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// A user counts as signed in when the current user id is positive; the label is reset each
		// time the menu opens.
		menu.findItem(R.id.menu_item_sign).setTitle(User.getCurrentUserId() > 0 ? R.string.menu_item_signout_label : R.string.menu_item_signin_label);
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Handled items return true; any other id goes to the superclass.
		switch (item.getItemId()) {
		case R.id.menu_item_sign:
			if (User.getCurrentUserId() > 0) {
				onSignout();
			} else {
				onSignin();
			}
			break;
		case R.id.menu_item_time:
			showDialog(DIALOG_TIME_FILTER);
			break;
		case R.id.menu_item_layers:
			showDialog(DIALOG_ADD_LAYERS);
			break;
		case R.id.menu_item_my_profile:
			onMyProfile();
			break;
		case R.id.menu_item_settings:
			onSettings();
			break;
		case R.id.menu_item_about:
			showDialog(DIALOG_ABOUT);
			break;
		default:
			return super.onMenuItemSelected(featureId, item);
		}
		return true;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_UPDATE_AVAILABLE:
			dialog = createUpdateAvailableDialog();
			break;
		case DIALOG_WHATSNEW:
			dialog = createWhatsnewDialog();
			break;
		case DIALOG_ABOUT:
			dialog = createAboutDialog();
			break;
		case DIALOG_TIME_FILTER:
			dialog = createTimeFilterDialog();
			break;
		case DIALOG_ADD_LAYERS:
			dialog = createAddLayersDialog();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}	
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}
	
	private Dialog createUpdateAvailableDialog() {
		return new AlertDialog.Builder(this)
		.setIcon(R.drawable.icon)
		.setTitle(R.string.dialog_update_available_title)
		.setMessage(R.string.dialog_update_available_message)
		.setPositiveButton(R.string.dialog_update_available_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.market_url))));
			}
		})
		.setNegativeButton(R.string.dialog_update_available_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		}).create();
	}
	
	private Dialog createWhatsnewDialog() {
		return new AlertDialog.Builder(this)
		.setTitle(R.string.dialog_whatsnew_title)
		.setCancelable(false)
		.setIcon(R.drawable.icon)
		.setMessage(R.string.dialog_whatsnew_message)
		.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				mSP.edit().putInt("pellavo.whatsnew_version", getResources().getInteger(R.integer.version)).commit();
				dialog.dismiss();
				// The flag is saved before the sign-up screen opens, so the sign-up screen follows
				// only the first what's-new dismissal.
				if (!mSP.getBoolean("pellavo.signup_seen", false)) {
					mSP.edit().putBoolean("pellavo.signup_seen", true).commit();
					onSignup();
				}
			}
		})
		.create();
	}
	
	private Dialog createAboutDialog() {
		return new AlertDialog.Builder(this)
		.setTitle(R.string.app_name).setMessage(
				getString(R.string.dialog_about_message, getString(R.string.app_name), getString(R.string.version_name)))
				.setCancelable(true).setIcon(R.drawable.icon)
				.setNegativeButton(R.string.dialog_about_tos, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						// The terms link is built from the website domain resource plus the path
						// /terms.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + getString(R.string.website_domain) + "/terms")));
					}
				}).setPositiveButton(R.string.dialog_about_rate, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.market_url))));
					}
				}).setNeutralButton(R.string.dialog_about_contact, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent emailIntent = new Intent(Intent.ACTION_SEND);
						emailIntent.setType("plain/text");
						emailIntent.putExtra(Intent.EXTRA_EMAIL,
								new String[] { "support@mail.example" });
						// The subject tags the mail with the signed-in user id or the word
						// Anonymous, for example user id 42 gives "[42] ".
						emailIntent.putExtra(Intent.EXTRA_SUBJECT,
								"[" + (User.getCurrentUserId() > 0 ? User.getCurrentUserId() : "Anonymous") + "] ");
						startActivity(Intent.createChooser(emailIntent, getString(R.string.email_via)));
					}
				}).create();
	}
	
	private Dialog createTimeFilterDialog() {
		return new AlertDialog.Builder(this).setTitle(R.string.dialog_time_filter_title)
				.setCancelable(true).setSingleChoiceItems(R.array.time_filter_labels,
						mTimeFilter, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								// The choice is saved and fetched at once without waiting for
								// stable bounds, since the map is not moving.
								mTimeFilter = item;
								mSP.edit().putInt("pellavo.time_filter", mTimeFilter).commit();
								doFetchPosts(false);
								dialog.dismiss();
							}
						}).create();
	}
	
	private Dialog createAddLayersDialog() {
		// The order must match R.array.layers, because the click handler maps index 0 to
		// satellite, 1 to traffic and 2 to the compass.
		boolean[] checkedItems = new boolean[] { mMapView.isSatellite(),
				mMapView.isTraffic(), meOverlay.isCompassEnabled() };
		return new AlertDialog.Builder(this).setTitle(R.string.dialog_add_layers_title)
				.setCancelable(true).setPositiveButton(R.string.dialog_list_posts_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						}).setMultiChoiceItems(R.array.layers, checkedItems,
						new DialogInterface.OnMultiChoiceClickListener() {
							public void onClick(DialogInterface dialog,
									int which, boolean isChecked) {
								if (which == 0) {
									mMapView.setSatellite(isChecked);
								} else if (which == 1) {
									mMapView.setTraffic(isChecked);
								} else if (which == 2) {
									if (isChecked) {
										meOverlay.enableCompass();
									} else {
										meOverlay.disableCompass();
									}
								}

							}
						}).create();
	}
	
	private void popupOverlay(Object o, boolean makeSureVisible) {
		popupOverlay(o, makeSureVisible, false);
	}
	
	private void popupOverlay(final Object o, final boolean makeSureVisible, final boolean zoomIn) {
		// The work runs later on the UI thread through the map view's queue rather than inside the
		// caller.
		mMapView.post(new Runnable() {
			public void run() {
				// A zoom-in request raises the zoom to at least 15, for example 12 becomes 15
				// while 17 stays 17, and then fetches because the bounds changed.
				if (zoomIn && mMapView.getZoomLevel() < 15) {
					mMapView.getController().setZoom(15);
				}
				_popupOverlay(o, makeSureVisible);
				if (zoomIn) {
					doFetchPosts(true);
				}
			}
		});
	}
	
	private void _popupOverlay(Object o, boolean makeSureVisible) {
		try {
			// Opening the same object again skips all overlay changes but can still scroll the map
			// to it below.
			if (currentPopupObject != o) {
				PopupOverlay toShow = null;
				if (o instanceof Post) {
					mPostPopupOverlay.show((Post)o);
					toShow = mPostPopupOverlay;
				} else if (o instanceof OverlayItem) {
					mSimplePopupOverlay.show((OverlayItem)o);
					toShow = mSimplePopupOverlay;
				} else {
					Log.e(TAG, "Unknown popup object:" + o + "; current:" + currentPopupObject);
				}
				// Each popup overlay is added to the map at most once. Switching between the post
				// popup and the simple popup removes the old one first. Because it is added last,
				// it draws above the post and location overlays. An unknown or null object only
				// closes the open popup.
				if (currentPopupOverlay != toShow) {
					_hideCurrentPopupOverlay();
					if (toShow != null) {
						mMapView.getOverlays().add(toShow);
					}
					currentPopupOverlay = toShow;
				}
				currentPopupObject = o;
				mMapView.postInvalidate();
			}
			if (currentPopupObject != null && makeSureVisible) {
				currentPopupOverlay.makeSureVisible();
			}
		} catch (Exception e) {
			Log.e(TAG, "Fail to _popupOvery():" + o, e);
		}
	}
	
	private void hideMissingPopupOverlay() {
		mMapView.post(new Runnable() {
			public void run() {
				if (currentPopupObject == null || !(currentPopupObject instanceof Post)) return;
				// After returning from another screen, a post popup closes when the application no
				// longer holds that post id; popups for fixed items are left open.
				if (((PellaVoApplication)getApplication()).getPost(((Post)currentPopupObject).getId()) == null) {
					_hideCurrentPopupOverlay();
				}
			}
		});
	}
	
	private void _hideCurrentPopupOverlay() {
		// Does nothing when no popup is open; both popup fields are cleared together so they stay
		// paired, and invalidate needs the UI thread, where each caller runs.
		if (currentPopupOverlay != null) {
			mMapView.getOverlays().remove(currentPopupOverlay);
			mMapView.invalidate();
			currentPopupOverlay = null;
			currentPopupObject = null;
		}
	}
	
	private void previousPopupOverlay() {
		final Post p = mPostOverlay.focusPrevious();
		if (p != null) {
			popupOverlay(p, true);
		}
	}
	
	private void nextPopupOverlay() {
		final Post p = mPostOverlay.focusNext();
		if (p != null) {
			popupOverlay(p, true);
		}
	}
	
	private void onSwitchChannel() {
		startActivityForResult(new Intent(this, ChannelsActivity.class), ACTIVITY_SWITCH_CHANNEL);
	}
	
	private void onViewPost(Post p) {
		startActivityForResult(new Intent(this, ViewPostActivity.class).putExtra("id", p.getId()), ACTIVITY_VIEW_POST);
	}
	
	private void onNewPost() {
		startActivityForResult(new Intent(this, NewPostActivity.class), ACTIVITY_NEW_POST);
	}
	
	private void onListPosts() {
		// The list screen opens only when there are posts to show, and the running fetch is
		// cancelled before leaving.
		if (((PellaVoApplication) getApplication()).getDisplayingPosts().size() > 0) {
			doCancelFetchPosts();
			startActivityForResult(new Intent(this, ListPostsActivity.class), ACTIVITY_LIST_POSTS);
		}
	}
	
	private void onMyProfile() {
		// Users who are not signed in are sent to the sign-in screen instead.
		if (User.getCurrentUserId() > 0) {
			startActivityForResult(new Intent(this, MyActivity.class).putExtra("id", User.getCurrentUserId()), ACTIVITY_MY_PROFILE);
		} else {
			onSignin();
		}
	}
	
	private void onSignin() {
		startActivityForResult(new Intent(this, SetupActivity.class), ACTIVITY_SETUP);
	}
	
	private void onSignup() {
		startActivityForResult(new Intent(this, SetupActivity.class).putExtra(SetupActivity.SIGNUP_SCREEN, true), ACTIVITY_SETUP);
	}
	
	private void onSignout() {
		// Clears the in-memory user and the stored user; the menu label switches back the next
		// time the menu opens.
		User.signout();
		Pref.removeCurrentUser(this);
		UIUtilities.showToast(this, R.string.success_signout, false);
	}

	private void onSettings() {
		startActivityForResult(new Intent(this, SettingsActivity.class), ACTIVITY_SETTINGS);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Channels are compared by id; when the current channel changed, the channel bar is
		// updated, the popup closed and the post list emptied before a fresh fetch.
		if (mChannel == null || mChannel.getId() != ((PellaVoApplication) getApplication()).getCurrentChannel().getId()) {
			mChannel = ((PellaVoApplication) getApplication()).getCurrentChannel();
			updateChannel();
			_hideCurrentPopupOverlay();
			((PellaVoApplication) getApplication()).setDisplayingPosts(new ArrayList<Post>());
			// refresh runs before the fetch so the old channel's markers disappear at once.
			refresh();
			doFetchPosts(false);
		} else {
			// The same channel is kept, but the other screen may have changed the application's
			// posts, so markers are reread and a popup for a vanished post is closed.
			refresh();
			hideMissingPopupOverlay();
		}
		
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case ACTIVITY_SWITCH_CHANNEL:
				// After a channel switch the map moves only when the new channel defines a start
				// location.
				if (mChannel.hasInitLocation()) {
					mMapView.getController().setZoom(mChannel.getInitZoomLevel());
					onToLocation(mChannel.getInitLatE6(), mChannel.getInitLonE6());
				}
				break;
			default:
				if (data != null) {
					// Any other screen can return show_post_id; for example 57 opens that post's
					// popup zoomed to at least 15 and focuses it in the marker overlay, while the
					// popup itself appears only when the posted runnable runs.
					if (data.getIntExtra("show_post_id", 0) > 0) {
						popupOverlay(((PellaVoApplication) getApplication()).getPost(data.getIntExtra("show_post_id", 0)), true, true);
						mPostOverlay.focusOnPost(data.getIntExtra("show_post_id", 0));
					}
				}
				break;
			}
		}
		
		// With no markers shown, posts are fetched at once without waiting for stable bounds.
		if (mPostOverlay == null || mPostOverlay.size() == 0) {
			doFetchPosts(false);
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void updateChannel() {
		mChannelName.setText(mChannel.getName());
		mImageLoader.displayImage(mChannel.getLogo(), mChannelLogo);
		// The fixed overlay is shown only for this channel id; the contains check keeps it from
		// being added twice when updateChannel runs again.
		if (mChannel.getId() == 12) {
			if (!mMapView.getOverlays().contains(spillPointOverlay)) mMapView.getOverlays().add(spillPointOverlay);
		} else {
			mMapView.getOverlays().remove(spillPointOverlay);
		}
	}
	
	private void onMyLocation() {
		mMapView.post(new Runnable() {
			public void run() {
				// The fetch waits for stable bounds, so it polls until the animation to the user's
				// location has ended.
				meOverlay.animateToMyLocation();
				doFetchPosts(true);
			}
		});
	}
	
	private void onToLocation(final int latitudeE6, final int longitudeE6) {
		mMapView.post(new Runnable() {
			public void run() {
				mMapView.getController().animateTo(new GeoPoint(latitudeE6, longitudeE6));
				doFetchPosts(true);
			}
		});
	}
	
	private void refresh() {
		mPostOverlay.refresh();
	}
	
	private boolean mAutoplaying;
	
	private boolean isAutoplaying() {
		return mAutoplaying;
	}
	
	private void startAutoplay() {
		if (!mAutoplaying) {
			UIUtilities.showToast(this, R.string.autoplay_started);
			mAutoplayHandler.removeMessages(MESSAGE_NEXT_POPUP);
			mAutoplayHandler.sendEmptyMessageDelayed(MESSAGE_NEXT_POPUP, 100);
			mAutoplaying = true;
		}
	}
	
	private void stopAutoplay() {
		if (mAutoplaying) {
			mAutoplaying = false;
			mAutoplayHandler.removeMessages(MESSAGE_NEXT_POPUP);
		}
	}
	
	private void showLoadingProgress() {
		try {
			mLoadingProgress.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			Log.e(TAG, "error when show loading progress", e);
		}
	}
	
	private void hideLoadingProgress() {
		try {
			mLoadingProgress.setVisibility(View.GONE);
		} catch (Exception e) {
			Log.e(TAG, "error when hide loading progress", e);
		}
	}
	
	private final Handler mAutoplayHandler = new Handler() {
		private static final long DELAY = 5000;
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_NEXT_POPUP:
				if (mAutoplaying) {
					nextPopupOverlay();
					sendEmptyMessageDelayed(MESSAGE_NEXT_POPUP, DELAY);
				}
			}
		}
	};
	
	/**
	 * With true the task samples the bounds every 250 ms until two samples match; with false it
	 * queries the bounds read in onPreExecute. Each call also records a page view.
	 */
	private void doFetchPosts(boolean waitUntilMapStable) {
		doCancelFetchPosts();
		mFetchPostsTask = (FetchPostsTask) new FetchPostsTask().execute(waitUntilMapStable);
		tracker.trackPageView("/map");
	}
	
	
	private void doCancelFetchPosts() {
		if (mFetchPostsTask != null && mFetchPostsTask.getStatus() != AsyncTask.Status.FINISHED) {
            mFetchPostsTask.cancel(true);
        }
		mFetchPostsTask = null;
        // The progress bar is hidden here as well as in onPostExecute, so cancelling a fetch
        // always clears the indicator.
        hideLoadingProgress();
	}
	
	
	/**
	 * Asks the server for its version number and compares it with the build's version resource;
	 * any failure counts as no update.
	 */
	private class CheckUpdateTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean b;
			try {
				b = Version.get().getVersion() > getResources().getInteger(R.integer.version);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				b = false;
			}
			return b;
		}
		
		@Override
		protected void onPostExecute(Boolean update) {
			// An update shows the dialog and leaves the timestamp alone, so the check repeats on
			// the next cold start; otherwise the time is saved and the check waits a day.
			if (update) {
				try {
					showDialog(DIALOG_UPDATE_AVAILABLE);
				} catch (Exception e) {
					Log.e(TAG, e.getMessage());
				}
			} else {
				mSP.edit().putLong("pellavo.last_check_update_time", System.currentTimeMillis()).commit();
			}
		}
		
		
	}
	
	/**
	 * Samples the map bounds in onPreExecute on the UI thread, optionally keeps sampling in the
	 * background until they stop changing, then queries posts inside the last sampled box.
	 */
	private class FetchPostsTask extends AsyncTask<Boolean, Void, List<Post>> {
		@Override
		protected void onPreExecute() {
			// The first sample is compared against null, so stable starts false and a waiting
			// fetch always sleeps at least one interval.
			fetchCoords();
			showLoadingProgress();
		}
		
	   /**
	    * WAIT_INTERVAL is the pause in milliseconds between samples; mLock guards _coordinate,
	    * which the UI thread and the worker thread both read and write, and stable is volatile for
	    * the same reason.
	    */
	   private final long WAIT_INTERVAL = 250;
	   private final Object mLock = new Object();
	   private volatile boolean stable = false;
	   private Integer[] _coordinate;
	   
	   Integer[] getCoords() {
		   synchronized (mLock) {
			   return _coordinate;
		   }
	   }
	   
	   void setCoords(Integer[] coords) {
		   synchronized (mLock) {
			   _coordinate = coords; 
		   }
	   }
	   
	   @Override
	   protected List<Post> doInBackground(Boolean ... waitUntilMapStable) {
		   List<Post> result = null;
		   try {
			   // cancel(true) interrupts the sleep, the InterruptedException lands in the general
			   // catch below, and the task returns null without a network request.
			   if (waitUntilMapStable.length > 0 && waitUntilMapStable[0]) {
		           while (!stable) {
		        	   Thread.sleep(WAIT_INTERVAL);
		        	   fetchCoords();
		           }
	           }
			   
			   Integer[] coords = getCoords();
			   
			   // since is the hour value at the chosen filter index.
			   int since = getResources().getIntArray(R.array.time_filter_hour_values)[mTimeFilter];
			   // The box is min latitude, min longitude, max latitude, max longitude in
			   // microdegrees; for example a center latitude of 40000000 with a span of 2000000
			   // gives 39000000 to 41000000.
			   result = Post.all(coords[0], coords[1], coords[2], coords[3], mChannel.getId(), since);
		   } catch (RestException re) {
			   Log.e(TAG, re.getMessage(), re.getCause());
		   } catch (Exception e) {
			   Log.d(TAG, "Interrupted before sending network request!"); 
		   }
           
           return result;
       }
	   
	   private void fetchCoords() {
		   GeoPoint center = mMapView.getMapCenter();
           int latspan = (mMapView.getLatitudeSpan() / 2);
           int lonspan = (mMapView.getLongitudeSpan() / 2);
           Integer[] coords = new Integer[] {center.getLatitudeE6() - latspan, 
        		   center.getLongitudeE6() - lonspan, center.getLatitudeE6()
        		   + latspan, center.getLongitudeE6() + lonspan };
           // stable becomes true only when two successive samples are equal in all four values.
           stable = Arrays.equals(coords, getCoords());
           setCoords(coords);
	   }

	   @Override
	   protected void onPostExecute(List<Post> result) {
		   // Only a non-null result replaces the application's post list and redraws the markers;
		   // the progress bar is hidden either way.
		   if (result != null) {
			   try {
				   ((PellaVoApplication) getApplication()).setDisplayingPosts(result);
				   refresh();
			   } catch (Exception e) {}
           } 
		   hideLoadingProgress();
	   }
	   
	   /**
	    * Nothing to undo here: doCancelFetchPosts already hides the progress bar and drops the
	    * task.
	    */
	   public void onCancelled() {}
	}
	

}
