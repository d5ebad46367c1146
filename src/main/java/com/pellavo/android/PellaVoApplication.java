/*
 * Holds app-wide state shared by the activities: three post lists (displayed, own, engaged) with
 * an id index over them, the selected channel, a cached channel list and map marker bitmaps.
 * onCreate starts the database and REST layers, loads the current user and opens the preferences
 * that setCurrentChannel and getDefaultChannel read and write. Each post-list setter first
 * releases its old posts from the id index and then registers the new ones, so getPost can find
 * any post that any list holds.
 */
package com.pellavo.android;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.pellavo.api.Channel;
import com.pellavo.api.DatabaseHelper;
import com.pellavo.api.Post;
import com.pellavo.api.RestClient;
import com.pellavo.common.util.Pref;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class PellaVoApplication extends Application {
	private static final String TAG = "!!!-YodaMapApplication-!!!";

	private SharedPreferences mSP;

	private List<Post> myPosts = new ArrayList<Post>();
	private List<Post> engagedPosts = new ArrayList<Post>();
	private List<Post> displayingPosts = new ArrayList<Post>();
	/**
	 * Maps a post id to its post object; an entry lives as long as mIdCounts records at least one
	 * list holding that id.
	 */
	private Hashtable<Integer, Post> mIdPosts = new Hashtable<Integer, Post>(200);
	/**
	 * Counts how many list memberships each id has, so replacing one list does not drop a post
	 * that another list still holds.
	 */
	private Hashtable<Integer, Integer> mIdCounts = new Hashtable<Integer, Integer>(200);

	private Channel mChannel;

	private long channelsAge = 0L;
	private List<Channel> mChannels = new ArrayList<Channel>();

	private HashMap<Integer, Bitmap> mMarkers = new HashMap<Integer, Bitmap>(20);

	@Override
	public void onCreate() {
		super.onCreate();

		Log.d(TAG, "----[ onCreate PellaVoApplication ]-----");

		DatabaseHelper.startup(this);

		RestClient.startup(this);

		Pref.loadCurrentUser(this);

		mSP = Pref.get(this);

		// reset pending posts after each upgrade
		if (mSP.getInt("pellavo.whatsnew_version", 0) < getResources().getInteger(R.integer.version)) {
			// The stored value is only read here, so while it stays below the resource version the
			// pending posts are cleared on every start.
			Log.i(TAG, "Reset pending posts after each upgrade.");
			Post.clear();
		}
	}

	@Override
	public void onTerminate() {
		Log.d(TAG, "----[ Terminate PellaVoApplication ]-----");

		RestClient.shutdown();

		DatabaseHelper.shutdown();

		super.onTerminate();
	}

	@SuppressWarnings("unused")
	private String getClientInfo() {
		String[] infos = new String[] { Build.VERSION.RELEASE, Build.BRAND, Build.MANUFACTURER, Build.MODEL,
				Build.PRODUCT };
		StringBuilder sb = new StringBuilder(getString(R.string.app_name));
		for (String info : infos) {
			sb.append(",").append(info);
		}

		try {
			// If the lookup throws, the comma appended just before it stays, so the fields after
			// it keep their positions.
			sb.append(",").append(((WifiManager) getSystemService(WIFI_SERVICE)).getConnectionInfo().getMacAddress());
		} catch (Exception e) {
		}
		try {
			sb.append(",").append(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
		} catch (Exception e) {
		}

		// The result is cut to at most 255 characters.
		return sb.length() > 255 ? sb.substring(0, 255) : sb.toString();
	}

	/**
	 * Old entries are released before the new ones are counted. For example, post 7 held in both
	 * the displayed and own lists has count 2; replacing the displayed list drops it to 1, so
	 * getPost(7) still works.
	 */
	public void setDisplayingPosts(List<Post> data) {
		for (Post post : displayingPosts) {
			removeFromIdMap(post);
		}

		displayingPosts.clear();
		for (Post post : data) {
			addToIdMap(post);
		}
		displayingPosts.addAll(data);
	}

	public List<Post> getDisplayingPosts() {
		return displayingPosts;
	}

	public void setMyPosts(List<Post> data) {
		for (Post post : myPosts) {
			removeFromIdMap(post);
		}
		myPosts.clear();

		for (Post post : data) {
			addToIdMap(post);
		}
		myPosts.addAll(data);
	}

	public List<Post> getMyPosts() {
		return myPosts;
	}

	public void setEngagedPosts(List<Post> data) {
		for (Post post : engagedPosts) {
			removeFromIdMap(post);
		}
		engagedPosts.clear();

		for (Post post : data) {
			addToIdMap(post);
		}
		engagedPosts.addAll(data);
	}

	public List<Post> getEngagedPosts() {
		return engagedPosts;
	}

	/**
	 * Drops the id from both index maps at once, whatever its count. It then removes the first
	 * matching post from each list, and the break ends each loop right after the removal.
	 */
	public void deletePost(int id) {
		mIdCounts.remove(id);
		mIdPosts.remove(id);

		for (Post post : displayingPosts) {
			if (post.getId() == id) {
				displayingPosts.remove(post);
				break;
			}
		}
		for (Post post : myPosts) {
			if (post.getId() == id) {
				myPosts.remove(post);
				break;
			}
		}
		for (Post post : engagedPosts) {
			if (post.getId() == id) {
				engagedPosts.remove(post);
				break;
			}
		}
	}

	/**
	 * The post goes at the head of two lists, so it is counted twice, matching the two releases
	 * that later list replacements will make.
	 */
	public void createPost(Post post) {
		displayingPosts.add(0, post);
		addToIdMap(post);
		myPosts.add(0, post);
		addToIdMap(post);
	}

	private void removeFromIdMap(Post post) {
		// Assumes the id is already indexed; a count above 1 is decremented, and the last holder
		// removes both map entries.
		if (mIdCounts.get(post.getId()) > 1) {
			mIdCounts.put(post.getId(), mIdCounts.get(post.getId()) - 1);
		} else {
			mIdCounts.remove(post.getId());
			mIdPosts.remove(post.getId());
		}
	}

	private void addToIdMap(Post post) {
		mIdPosts.put(post.getId(), post);
		if (mIdCounts.get(post.getId()) == null) {
			mIdCounts.put(post.getId(), 1);
		} else {
			mIdCounts.put(post.getId(), mIdCounts.get(post.getId()) + 1);
		}
	}

	public Post getPost(int id) {
		return mIdPosts.get(id);
	}

	/**
	 * Picks the default channel lazily on first use, which also writes it to preferences.
	 */
	public Channel getCurrentChannel() {
		if (mChannel == null) {
			setCurrentChannel(getDefaultChannel());
		}
		return mChannel;
	}

	public void setCurrentChannel(Channel c) {
		mChannel = c;
		// commit writes synchronously, so the saved id and name are in place before any later
		// getDefaultChannel read.
		mSP.edit().putInt("pellavo.current_channel_id", c.getId()).putString("pellavo.current_channel_name", c.getName())
				.commit();
	}

	/**
	 * Prefers a cached channel whose id matches the saved id, or the resource default id.
	 * Otherwise it builds a bare Channel from the saved id and name, falling back to the resource
	 * id and the app name.
	 */
	private Channel getDefaultChannel() {
		for (Channel channel : getChannels()) {
			if (channel.getId() == mSP.getInt("pellavo.current_channel_id", getResources().getInteger(R.integer.channel_id))) {
				return channel;
			}
		}

		Channel c = new Channel();
		c.setId(mSP.getInt("pellavo.current_channel_id", getResources().getInteger(R.integer.channel_id)));
		c.setName(mSP.getString("pellavo.current_channel_name", getString(R.string.app_name)));
		return c;
	}

	public List<Channel> getChannels() {
		// channelsAge starts at 0, so until setChannels runs the list always reads as expired (and
		// is empty anyway).
		if (System.currentTimeMillis() - channelsAge > 864000000L) {
			mChannels.clear(); // Expire after 10 days
		}
		return mChannels;
	}

	/**
	 * Refills the same list instance instead of replacing it, so adapters built over the list
	 * returned by getChannels see the new items.
	 */
	public void setChannels(List<Channel> data) {
		mChannels.clear();
		for (Channel c : data) {
			mChannels.add(c);
		}
		channelsAge = System.currentTimeMillis();
	}

	public void addMarker(int type, Bitmap bitmap) {
		mMarkers.put(type, bitmap);
	}

	public Bitmap getMarker(int type) {
		if (mMarkers.containsKey(type)) {
			return mMarkers.get(type);
		} else {
			// Unregistered types get a freshly decoded default bitmap on each call; it is not
			// stored in mMarkers.
			return BitmapFactory.decodeResource(getResources(),
					R.drawable.mapmarker_yellow_24);
		}
	}
}
