/*
 * Static helpers the tests share. The app's network work runs on other threads, so tests advance
 * with until, which alternates idling the main looper with short sleeps. holdTasks instead keeps
 * AsyncTasks from starting at all. press and locate feed a dialog click or a location fix into the
 * running app.
 */
package com.pellavo.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.pellavo.stubs.ServiceStandIn;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** Test helpers: the service stand-in, and waiting for the app's background tasks. */
public final class Robo {
	private Robo() { }

	public static void service() {
		ServiceStandIn.start();
	}

	/** Restarts the service from its seed, for a test that counts on the seeded state. */
	public static void freshService() {
		ServiceStandIn.stop();
		ServiceStandIn.start();
	}

	/** Gives the LocationActivity a fresh GPS fix, and its geocoder these addresses for it. */
	public static void locate(Activity a, double lat, double lon, Address... addresses) {
		LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		// Stamped with the current time, so the fix is not aged.
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		// Reads the activity's private mGeocoder field by reflection, so the activity must declare
		// that field and have created it by now.
		shadowOf((Geocoder) ReflectionHelpers.getField(a, "mGeocoder")).setFromLocation(Arrays.asList(addresses));
	}

	/** Holds the app's AsyncTasks, unstarted, in the list it gives, until the test runs them. */
	public static List<Runnable> holdTasks() {
		List<Runnable> held = new ArrayList<Runnable>();
		// Each task's runnable is added to the list instead of being executed.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		return held;
	}

	/** Presses a button of the dialog shown last, and runs what it posts. */
	public static void press(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		// Idling runs whatever the click posted before the caller checks the results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for at most 15 s. */
	public static void until(Callable<Boolean> condition) throws Exception {
		// With the 20 ms sleep this polls roughly 750 times; the condition is checked after every
		// idle, so one that already holds returns after a single idle.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
			Thread.sleep(20);
		}
	}
}
