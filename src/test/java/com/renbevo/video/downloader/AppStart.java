package com.renbevo.video.downloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import videosite.VideoSiteServer;

/**
 * Starts the app the way Android does, with Robolectric as its host; not a test of the app. It
 * runs the stand-in server on the folder -Dvideos (target/videos) with the update condition
 * -Dcondition (target/condition), launches the manifest's launcher activity, follows each
 * activity that the app starts and saves a PNG of each screen, each tab of the main screen too,
 * under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		File videos = new File(System.getProperty("videos", "target/videos"));
		videos.mkdirs();
		VideoSiteServer server = new VideoSiteServer(videos, new File(System.getProperty("condition", "target/condition")));
		server.start();
		try {
			Application app = RuntimeEnvironment.getApplication();
			Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			int screen = 1;
			while (intent != null) {
				@SuppressWarnings("unchecked")
				Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
				Activity activity = Robolectric.buildActivity(type, intent).setup().get();
				intent = null;
				for (int i = 0; i < 100 && intent == null; i++) {
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
					save(activity, screen + "-" + type.getSimpleName());
					intent = shadowOf(app).getNextStartedActivity();
					Thread.sleep(50);
				}
				if (activity instanceof ActionBarActivity) {
					android.support.v7.app.ActionBar bar = ((ActionBarActivity) activity).getSupportActionBar();
					for (int tab = 0; bar != null && tab < bar.getTabCount(); tab++) {
						bar.selectTab(bar.getTabAt(tab));
						shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
						save(activity, screen + "-" + type.getSimpleName() + "-" + bar.getTabAt(tab).getText());
					}
				}
				screen++;
			}
		} finally {
			server.stop();
		}
	}

	private static void save(Activity activity, String name) throws Exception {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
