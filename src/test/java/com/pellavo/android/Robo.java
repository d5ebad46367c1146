package com.pellavo.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.pellavo.stubs.ServiceStandIn;

import org.robolectric.shadows.ShadowDialog;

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

	/** Presses a button of the dialog shown last, and runs what it posts. */
	public static void press(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for at most 15 s. */
	public static void until(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
			Thread.sleep(20);
		}
	}
}
