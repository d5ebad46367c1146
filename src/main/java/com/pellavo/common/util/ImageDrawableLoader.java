/*
 * Every loader shares one static cache, thread pool and view map, so instances hold no state of
 * their own. loadImage fetches over HttpURLConnection and caches the decoded bitmaps. displayImage
 * first records which URL each view wants and serves a cache hit at once. Otherwise it runs
 * loadImage on the pool and posts the bitmap to the main looper, which sets it only if the view
 * still wants that URL.
 */
package com.pellavo.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Fetches images by URL. Bitmaps are kept in memory by URL, shared by all loaders, so a marker
 * fetched at launch is not fetched again. displayImage loads off the UI thread on its own small
 * pool, so it does not hold up the app's AsyncTasks.
 */
public class ImageDrawableLoader {
	private static final String TAG = "ImageDrawableLoader";
	private static final int TIMEOUT = 20000;

	/**
	 * LruCache's default size is one per entry, so this holds up to 64 bitmaps whatever their byte
	 * size, evicting the least recently used.
	 */
	private static final LruCache<String, Bitmap> sCache = new LruCache<String, Bitmap>(64);
	/**
	 * Three daemon threads: at most three downloads run at once, and the pool never keeps the
	 * process alive.
	 */
	private static final ExecutorService sExecutor = Executors.newFixedThreadPool(3, new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, TAG);
			t.setDaemon(true);
			return t;
		}
	});
	// The last URL asked for each view; a late image for an older URL is dropped, since list rows
	// reuse their views.
	private static final Map<ImageView, String> sWanted = new WeakHashMap<ImageView, String>();

	public ImageDrawableLoader(Context context) {
	}

	/**
	 * Blocks on the network unless the URL is cached. Any failure gives null.
	 */
	public Bitmap loadImage(String url) {
		return loadImage(url, false);
	}

	private Bitmap loadImage(String url, boolean reload) {
		if (url == null)
			return null;
		Bitmap bitmap = reload ? null : sCache.get(url);
		if (bitmap != null)
			return bitmap;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// Any status of 300 or more, redirects included, gives null after a log line.
			if (conn.getResponseCode() >= 300) {
				Log.w(TAG, conn.getResponseCode() + " for " + url);
				return null;
			}
			InputStream in = conn.getInputStream();
			try {
				bitmap = BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
			// A stream that does not decode gives null and is not cached, so the next call tries
			// again.
			if (bitmap != null)
				sCache.put(url, bitmap);
			return bitmap;
		} catch (Exception e) {
			Log.w(TAG, "Unable to load " + url + ": " + e);
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	public void displayImage(String url, ImageView view) {
		displayImage(url, view, 0, false);
	}

	public void displayImage(String url, ImageView view, int placeholder) {
		displayImage(url, view, placeholder, false);
	}

	/**
	 * Shows a cached image at once; otherwise the placeholder (0 leaves the view as it is) until
	 * the image arrives. reload skips the cache and refreshes it.
	 */
	public void displayImage(final String url, final ImageView view, int placeholder, final boolean reload) {
		synchronized (sWanted) {
			// Recorded before the cache check, so even a cache hit supersedes a load still running
			// for an earlier URL on this view.
			sWanted.put(view, url);
		}
		Bitmap cached = (reload || url == null) ? null : sCache.get(url);
		if (cached != null) {
			view.setImageBitmap(cached);
			return;
		}
		if (placeholder != 0)
			view.setImageResource(placeholder);
		sExecutor.execute(new Runnable() {
			public void run() {
				final Bitmap bitmap = loadImage(url, reload);
				if (bitmap == null)
					return;
				// Views are only touched on the main thread, so the bitmap is posted there and
				// checked against sWanted at that moment; a row reused meanwhile keeps its newer
				// image.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						synchronized (sWanted) {
							if (url.equals(sWanted.get(view)))
								view.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}
}
