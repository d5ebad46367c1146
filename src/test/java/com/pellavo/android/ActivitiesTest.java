/*
 * Starts the service, reads the activities the package manager lists for the app, and drives each
 * through Robolectric's create, start and resume; any throw fails the test.
 */
package com.pellavo.android;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {

	/** Every activity of the manifest starts with the app's own application and resources. */
	@SuppressWarnings("unchecked")
	@Test
	public void everyActivityOfTheManifestStarts() throws Exception {
		Robo.service();
		assertTrue(RuntimeEnvironment.getApplication() instanceof PellaVoApplication);
		ActivityInfo[] activities = RuntimeEnvironment.getApplication().getPackageManager()
				.getPackageInfo("com.pellavo.android", PackageManager.GET_ACTIVITIES).activities;
		// The expected count must change whenever an activity is added to or removed from the
		// manifest.
		assertEquals(15, activities.length);
		for (ActivityInfo info : activities) {
			// Loads each class by its manifest name; the cast is unchecked, hence the suppression.
			Robolectric.setupActivity((Class<? extends Activity>) Class.forName(info.name));
		}
	}
}
