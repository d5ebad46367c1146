// Stand-in for the Google Analytics tracker library: sends nothing, only logs what it is asked to track.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {
	private static final String TAG = "GoogleAnalyticsTracker";
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void start(String accountId, Context context) {
		Log.d(TAG, "start " + accountId);
	}

	public void start(String accountId, int dispatchPeriod, Context context) {
		Log.d(TAG, "start " + accountId + " every " + dispatchPeriod + " s");
	}

	public void trackPageView(String pageUrl) {
		Log.d(TAG, "page view " + pageUrl);
	}

	public boolean dispatch() {
		Log.d(TAG, "dispatch");
		return true;
	}

	public void stop() {
		Log.d(TAG, "stop");
	}
}
