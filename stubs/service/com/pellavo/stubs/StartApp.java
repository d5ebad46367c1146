/*
 * The start command's host: runs the app in Robolectric from its launcher against the service
 * stand-in, accepts the terms, prints what the map shows and saves a screenshot to target/start.png.
 * Run it with: mvn -B -q test -Dtest=StartApp
 */
package com.pellavo.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.pellavo.android.PellaVoApplication;
import com.pellavo.android.Robo;
import com.pellavo.android.activity.MainActivity;
import com.pellavo.android.activity.PellaVoActivity;
import com.pellavo.api.Post;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		ServiceStandIn.start();
		PellaVoActivity splash = Robolectric.setupActivity(PellaVoActivity.class);
		Robo.until(() -> ShadowDialog.getLatestDialog() != null);
		Robo.press(DialogInterface.BUTTON_POSITIVE);
		MainActivity map = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
		final PellaVoApplication app = (PellaVoApplication) map.getApplication();
		Robo.until(() -> !app.getDisplayingPosts().isEmpty());
		System.out.println("Channel: " + app.getCurrentChannel().getName());
		for (Post p : app.getDisplayingPosts()) {
			System.out.println("Post " + p.getId() + " at " + p.getLat() + "," + p.getLon() + ": " + p.getContent());
		}
		View root = map.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		FileOutputStream out = new FileOutputStream("target/start.png");
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: target/start.png");
	}
}
