/*
 * A Robolectric test drives the settings screen row by row. It checks that each change lands in
 * shared preferences and that the interval and enable rows also change the alarm that starts
 * CheckCommentService. tap() finds a preference's position in the root adapter and clicks it as
 * the list view would, then idles the main looper so dialogs and listeners run before the
 * assertions.
 */
package com.pellavo.android.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;

import com.pellavo.android.R;
import com.pellavo.android.Robo;
import com.pellavo.android.service.CheckCommentService;
import com.pellavo.common.util.Pref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	/** Taps a row of the settings list, as the list view does. */
	private static void tap(SettingsActivity a, String key) {
		PreferenceScreen screen = a.getPreferenceScreen();
		ListAdapter rows = screen.getRootAdapter();
		// Rows are compared by identity with the object findPreference returns, so a missing key
		// clicks nothing.
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i) == a.findPreference(key)) screen.onItemClick(null, null, i, 0);
		// Idling runs the posted work, such as showing a dialog, before the caller inspects the
		// result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void changesAreStoredAndRescheduleTheCommentCheck() throws Exception {
		SharedPreferences sp = Pref.get(RuntimeEnvironment.getApplication());
		// The seeded values let the screen show summaries built from stored settings as soon as it
		// opens.
		sp.edit().putString("update_service.check_interval", "60").putString("pellavo.signature", "Ana").commit();
		SettingsActivity a = Robolectric.setupActivity(SettingsActivity.class);
		assertEquals("Ana", a.findPreference("pellavo.signature").getSummary());
		assertEquals(a.getString(R.string.preferences_summary_interval, "60"),
				a.findPreference("update_service.check_interval").getSummary());

		tap(a, "update_service.check_interval");
		// Picking list item 2 stores "30", the value asserted below.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("30", sp.getString("update_service.check_interval", null));
		assertEquals(a.getString(R.string.preferences_summary_interval, "30"),
				a.findPreference("update_service.check_interval").getSummary());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE));
		ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// 30 × 60 × 1000 = 1800000 ms, so the alarm was rescheduled with the new interval.
		assertEquals(30 * 60 * 1000L, alarm.getIntervalMs());
		assertEquals(CheckCommentService.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		tap(a, "update_service.vibrate");
		tap(a, "update_service.pulse");
		// Vibrate is read with a false default and pulse with a true default, so each assert
		// passes only if the tap wrote a value.
		assertTrue(sp.getBoolean("update_service.vibrate", false));
		assertFalse(sp.getBoolean("update_service.pulse", true));
		tap(a, "update_service.ringtone");
		IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
		shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(
				RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://media/internal/audio/media/7")));
		// The picked ringtone is stored as the string form of its URI.
		assertEquals("content://media/internal/audio/media/7", sp.getString("update_service.ringtone", null));

		tap(a, "pellavo.signature");
		((EditTextPreference) a.findPreference("pellavo.signature")).getEditText().setText("Cheers, Ana");
		// The signature is saved only on the positive button, and its summary then shows the new
		// value.
		Robo.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Cheers, Ana", sp.getString("pellavo.signature", null));
		assertEquals("Cheers, Ana", a.findPreference("pellavo.signature").getSummary());

		tap(a, "update_service.enabled");
		assertFalse(sp.getBoolean("update_service.enabled", true));
		// Turning checking off cancels the comment-check alarm and leaves no alarm scheduled.
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}
}
