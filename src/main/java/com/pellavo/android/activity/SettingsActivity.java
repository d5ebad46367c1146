/*
 * Shows the preference screen backed by the PellaVo preferences file and reacts to changes.
 * onCreate inflates the preferences and registers this activity as change listener for the check
 * interval, notification toggle, ringtone and signature entries. It also fills the interval and
 * signature summaries. onPreferenceChange schedules or cancels CheckCommentService when
 * notifications are toggled, and reschedules it when the interval changes, converting minutes to
 * milliseconds. It updates summaries and returns true for every change, so each one is saved.
 */
package com.pellavo.android.activity;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.RingtonePreference;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.pellavo.android.R;
import com.pellavo.android.service.CheckCommentService;

public class SettingsActivity extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener {

	private GoogleAnalyticsTracker tracker;

	private static final int SIGNATURE_LENGTH = 50;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start("UA-XXXXXXXX-X", this);
		/*
		 * Store settings in the app's shared preferences file.
		 */
		getPreferenceManager().setSharedPreferencesName("PellaVo");
		// The file name must be set before the preferences are inflated. The values then live in
		// "PellaVo", the same file the post screens write.
		addPreferencesFromResource(R.xml.preferences);

		// findPreference looks these up by key in the inflated XML; each cast expects that key to
		// be declared with that preference type.
		ListPreference checkIntervalPreference = (ListPreference) findPreference("update_service.check_interval");
		checkIntervalPreference.setOnPreferenceChangeListener(this);
		setCheckIntervalSummary(checkIntervalPreference, checkIntervalPreference.getValue());

		CheckBoxPreference notificationsPreference = (CheckBoxPreference) findPreference("update_service.enabled");
		notificationsPreference.setOnPreferenceChangeListener(this);

		RingtonePreference ringtonePreference = (RingtonePreference) findPreference("update_service.ringtone");
		ringtonePreference.setOnPreferenceChangeListener(this);
		EditTextPreference signaturePreference = (EditTextPreference) findPreference("pellavo.signature");
		signaturePreference.setOnPreferenceChangeListener(this);
		setSignatureSummary(signaturePreference, signaturePreference.getText());
		
		tracker.trackPageView("/settings");
	    tracker.dispatch();
	}
	
	@Override
	protected void onDestroy() {
		tracker.stop();
	    tracker = null;
		super.onDestroy();
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// The listener runs before the new value is stored, so summaries are built from newValue
		// rather than read from the preference.
		if ("update_service.enabled".equals(preference.getKey())) {
			if (newValue.equals(Boolean.TRUE)) {
				CheckCommentService.schedule(this);
			} else {
				CheckCommentService.cancelSchedule(this);
			}
		} else if ("update_service.check_interval".equals(preference.getKey())) {
			setCheckIntervalSummary(preference, newValue.toString());
			// The value is minutes as a string; for "30", the int 30 * 60 = 1800 is widened by
			// 1000L to 1,800,000 ms.
			CheckCommentService.schedule(SettingsActivity.this,
					Integer.valueOf(newValue.toString()) * 60 * 1000L);
		} else if ("pellavo.signature".equals(preference.getKey())) {
			setSignatureSummary(preference, newValue.toString());
		} else if("update_service.ringtone".equals(preference.getKey())) {
		
		}
		// Returning true lets the preference persist newValue.
		return true;
	}

	private void setCheckIntervalSummary(Preference preference, String interval) {
		preference.setSummary(getString(R.string.preferences_summary_interval,
				interval));
	}

	private void setSignatureSummary(Preference preference, String signature) {
		// A null or empty signature shows the default summary text; otherwise the signature itself
		// is the summary.
		preference.setSummary((signature == null || signature.length() == 0) ? getString(
				R.string.preferences_summary_signature)
				: signature);
	}

}
