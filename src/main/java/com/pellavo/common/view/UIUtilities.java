/*
 * Small toast helpers, plus a guard that stops a second AsyncTask from starting while the previous
 * one is unfinished.
 */
package com.pellavo.common.view;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.pellavo.android.R;

public final class UIUtilities {
	private UIUtilities() { }

	public static void showToast(Context context, int resId) {
		showToast(context, resId, false);
	}

	public static void showToast(Context context, int resId, boolean longDuration) {
		Toast.makeText(context, resId, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shows the exception's message; for a RestException from an error status that is the body the
	 * service sent.
	 */
	public static void showToast(Context context, Exception e) {
		String msg = e.getMessage();
		// A null message, as from a bare NullPointerException, falls back to toString, which gives
		// at least the class name.
		Toast.makeText(context, msg != null ? msg : e.toString(), Toast.LENGTH_LONG).show();
	}

	/**
	 * True when no task was started or the last one has finished. Otherwise it says the previous
	 * one is still working and gives false.
	 */
	public static boolean taskAvailable(Context context, AsyncTask<?, ?, ?> task) {
		// A task that was created but never executed is PENDING, so it also counts as busy.
		if (task == null || task.getStatus() == AsyncTask.Status.FINISHED)
			return true;
		showToast(context, R.string.error_still_working_on_previous);
		return false;
	}
}
