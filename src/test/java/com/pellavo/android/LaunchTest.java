/*
 * Drives PellaVoActivity, the launcher, through each of its outcomes. Channels load and the terms
 * dialog appears; accepting stores pellavo.terms_accepted and opens MainActivity. Declining or a
 * failed load only closes the activity, and an already accepted flag skips the dialog.
 */
package com.pellavo.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import com.pellavo.android.activity.MainActivity;
import com.pellavo.android.activity.PellaVoActivity;
import com.pellavo.common.util.Pref;
import com.pellavo.stubs.ServiceStandIn;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void loadsChannelsThenTermsAcceptOpensMap() throws Exception {
		Robo.service();
		final PellaVoActivity a = Robolectric.setupActivity(PellaVoActivity.class);
		// The dialog follows the channel fetch, so the test polls instead of checking straight
		// after setup.
		Robo.until(() -> ShadowDialog.getLatestDialog() != null);
		PellaVoApplication app = (PellaVoApplication) a.getApplication();
		assertTrue(app.getChannels().size() >= 4);
		Robo.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Pref.get(a).getBoolean("pellavo.terms_accepted", false));
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void declineTermsCloses() throws Exception {
		Robo.service();
		final PellaVoActivity a = Robolectric.setupActivity(PellaVoActivity.class);
		Robo.until(() -> ShadowDialog.getLatestDialog() != null);
		Robo.press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(a.isFinishing());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void pausedWhileLoadingLoadsAgainOnResume() throws Exception {
		Robo.service();
		// Tasks started before the pause are held, so the pause and resume happen while loading is
		// still outstanding; running them afterwards must still end in the dialog.
		List<Runnable> held = Robo.holdTasks();
		Robolectric.buildActivity(PellaVoActivity.class).setup().pause().resume();
		for (Runnable r : held) r.run();
		Robo.until(() -> ShadowDialog.getLatestDialog() != null);
	}

	@Test
	public void acceptedTermsGoStraightToMap() throws Exception {
		Robo.service();
		// Set before the activity starts, so the launcher reads it on its first pass.
		Pref.get(RuntimeEnvironment.getApplication()).edit().putBoolean("pellavo.terms_accepted", true).commit();
		final PellaVoActivity a = Robolectric.setupActivity(PellaVoActivity.class);
		Robo.until(a::isFinishing);
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void failedLoadToastsAndCloses() throws Exception {
		// With the service stopped the channel fetch fails; the finally block restarts it so later
		// tests find it running.
		ServiceStandIn.stop();
		try {
			final PellaVoActivity a = Robolectric.setupActivity(PellaVoActivity.class);
			Robo.until(a::isFinishing);
			assertNotNull(ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(a).getNextStartedActivity());
		} finally {
			Robo.service();
		}
	}
}
