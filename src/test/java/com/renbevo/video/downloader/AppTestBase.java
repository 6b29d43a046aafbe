/*
 * Before each test the app's singletons are set to null by reflection and its static lists, flags
 * and DLMaps maps are emptied, then a VideoSiteServer is started on a fresh temporary folder;
 * after the test it is stopped. The helpers drive the main looper in small steps with short real
 * sleeps, so background tasks get time to run while posted main-thread work is carried out, and
 * they find views, list rows and popup items by type or shown text.
 */
package com.renbevo.video.downloader;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import com.renbevo.video.downloader.commons.AppNotification;
import com.renbevo.video.downloader.commons.BookmarkListFactory;
import com.renbevo.video.downloader.commons.CommonUtils;
import com.renbevo.video.downloader.commons.MenuClickHandler;
import com.renbevo.video.downloader.commons.UpddateHandler;
import com.renbevo.video.downloader.commons.WebSaveUtils;
import com.renbevo.video.downloader.webs.DLMaps;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;

import videosite.VideoSiteServer;

/** Runs each test against the stand-in video site, on a folder of its own, with the app's statics reset. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * JUnit makes a fresh folder for each test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	protected File videos;
	protected File condition;
	protected VideoSiteServer server;

	/**
	 * The app keeps state in static fields, which would otherwise carry from one test into the
	 * next.
	 */
	@Before
	public void startSite() throws Exception {
		set(BookmarkListFactory.class, "_instance");
		set(WebSaveUtils.class, "_instance");
		set(MenuClickHandler.class, "_instance");
		set(UpddateHandler.class, "_instance");
		set(AppNotification.class, "_instance");
		AppNotification.getInstance(RuntimeEnvironment.getApplication());
		BookmarkListFactory.itemsList.clear();
		TbeApplication.enable = false;
		TbeApplication.isFb = false;
		TbeApplication.historyList.clear();
		CommonUtils.isAnyAsyncInProgress = false;
		DLMaps.dtMap.clear();
		for (java.util.Map<Long, Long> map : java.util.Arrays.asList(DLMaps.mNetworkSpeedMap, DLMaps.mTotalSizeMap,
				DLMaps.mDownloadSizeMap, DLMaps.mDownloadPercentMap, DLMaps.mRemainingTimeMap)) {
			map.clear();
		}
		videos = tmp.newFolder("videos");
		// Only a path; the file isn't created here.
		condition = new File(tmp.getRoot(), "condition");
		server = new VideoSiteServer(videos, condition);
		server.start();
	}

	@After
	public void stopSite() {
		if (BookmarkListFactory.getInstance() != null) {
			BookmarkListFactory.getInstance().pause();
		}
		server.stop();
	}

	/**
	 * Nulls a static field, private ones included; a renamed field fails with
	 * NoSuchFieldException.
	 */
	private static void set(Class<?> type, String field) throws Exception {
		Field f = type.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	/** Puts a video on the site: its info, its thumbnail and one file of size bytes per "itag.ext". */
	protected byte[] video(String id, String title, int size, String... formats) throws Exception {
		Files.write(new File(videos, id + ".txt").toPath(),
				("title=" + title + "\nduration=3:25\ndescription=About " + title + "\n").getBytes("UTF-8"));
		// Files.copy throws if the thumbnail is already there, so one id can be put only once per
		// test.
		Files.copy(new File("src/main/res/drawable/ic_thumb.png").toPath(), new File(videos, id + ".png").toPath());
		byte[] data = new byte[size];
		// Seeding with the size makes equal sizes give equal bytes, and every format of one video
		// holds the same data, which tests compare with the saved file.
		new Random(size).nextBytes(data);
		for (String format : formats) {
			Files.write(new File(videos, id + "." + format).toPath(), data);
		}
		return data;
	}

	/** Runs the main looper, with background work going on, until done or 15 s have passed. */
	protected static void waitFor(BooleanSupplier done) throws InterruptedException {
		// 300 rounds of 50 ms looper time make the 15 s; each 20 ms sleep gives background threads
		// real time. Running out is not a failure, so callers assert afterwards.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
		// Runs what the last check left posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper for a moment, with background work going on. */
	protected static void settle() throws InterruptedException {
		// 500 ms of looper time in all.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
	}

	protected static TabActivity mainScreen(int tab) {
		TabActivity activity = Robolectric.buildActivity(TabActivity.class).setup().get();
		ActionBar bar = activity.getSupportActionBar();
		bar.selectTab(bar.getTabAt(tab));
		// 200 ms of looper time lets the chosen tab's views come up before the test looks for
		// them.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		return activity;
	}

	/** The first view of that type under root, or null. */
	protected static <T extends View> T find(View root, Class<T> type) {
		// Depth first in child order; a hidden match is skipped but its children are still
		// searched.
		if (type.isInstance(root) && root.isShown()) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The row of the list that shows text. */
	protected static View row(ListView list, String text) {
		// Only rows the list has laid out are checked, and the text must match a TextView exactly.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (holds(list.getChildAt(i), text)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	private static boolean holds(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (holds(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Clicks the item of the shown popup menu that has that title. */
	protected static void clickPopupItem(String title) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
		// A popup is a window of its own, so every window's root is searched for a list holding
		// the title.
		for (String name : windows.getViewRootNames()) {
			ListView list = find(windows.getRootView(name), ListView.class);
			View item = list == null ? null : row(list, title);
			if (item != null) {
				int position = list.getPositionForView(item);
				list.performItemClick(item, position, list.getItemIdAtPosition(position));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no popup item " + title);
	}
}
