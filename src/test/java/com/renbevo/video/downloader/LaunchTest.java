package com.renbevo.video.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;

import videosite.VideoSiteServer;

public class LaunchTest extends AppTestBase {

	/**
	 * Waits until an activity start is recorded instead of reading the queue once, so that a start
	 * coming after the condition request is answered is still caught.
	 */
	private Intent launch() throws Exception {
		Robolectric.buildActivity(LandingActivity.class).setup();
		// The one-slot array lets the lambda pass its result out, since a lambda can't assign a
		// local variable. getNextStartedActivity removes the intent it returns, so the first
		// non-null value must be kept.
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}

	@Test
	public void launchChecksTheConditionAndOpensTheMainScreenWithThreeTabs() throws Exception {
		// With "2" served as the condition, TbeApplication.enable should be set, unlike "1" in the
		// next test.
		Files.write(condition.toPath(), "2\n".getBytes());
		Intent next = launch();

		assertTrue(server.requests.contains(VideoSiteServer.CONDITION_PATH));
		assertTrue(TbeApplication.enable);
		assertEquals(TabActivity.class.getName(), next.getComponent().getClassName());
		// Building TabActivity from the forwarded intent shows its opening state: three action-bar
		// tabs, with the first fragment visible.
		TabActivity main = Robolectric.buildActivity(TabActivity.class, next).setup().get();
		assertEquals(3, main.getSupportActionBar().getTabCount());
		assertTrue(main.getSupportFragmentManager().getFragments().get(0).isVisible());
	}

	@Test
	public void conditionOneOnANewInstallLeavesTheVideoSiteBlocked() throws Exception {
		Files.write(condition.toPath(), "1".getBytes());
		launch();
		assertTrue(server.requests.contains(VideoSiteServer.CONDITION_PATH));
		assertFalse(TbeApplication.enable);
	}

	@Test
	public void linkSentToTheAppOpensInTheBrowserTab() throws Exception {
		String link = "http://videos.example/page.html";
		// BrowserActivity forwards the link to TabActivity rather than showing it, so the
		// forwarded intent is built into a real TabActivity to check.
		Robolectric.buildActivity(BrowserActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
		Intent forwarded = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(TabActivity.class.getName(), forwarded.getComponent().getClassName());

		TabActivity main = Robolectric.buildActivity(TabActivity.class, forwarded).setup().get();
		// Index 1 is the browser tab, and its WebView must have loaded exactly the link that was
		// sent.
		assertEquals(1, main.getSupportActionBar().getSelectedNavigationIndex());
		assertEquals(link, shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void linkSentWhileTheAppRunsOpensInTheBrowserTab() throws Exception {
		ActivityController<TabActivity> controller = Robolectric.buildActivity(TabActivity.class).setup();
		String link = "http://videos.example/other.html";
		// newIntent delivers the link to the TabActivity that is already running, so no new
		// activity is created.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));

		assertEquals(1, controller.get().getSupportActionBar().getSelectedNavigationIndex());
		assertEquals(link, shadowOf((WebView) controller.get().findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void backStepsBackThroughTheBrowsersPagesBeforeLeaving() throws Exception {
		TabActivity main = mainScreen(1);
		WebView web = (WebView) main.findViewById(R.id.webview);
		assertNotNull(web);
		// Two history entries make canGoBack true. The first back press must therefore call goBack
		// once and leave the activity running.
		shadowOf(web).pushEntryToHistory("http://videos.example/a.html");
		shadowOf(web).pushEntryToHistory("http://videos.example/b.html");

		main.onBackPressed();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(main.isFinishing());
		// Drains the remaining history. Only once the WebView can't go back does a back press
		// finish the activity.
		while (web.canGoBack()) {
			main.onBackPressed();
		}
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}
}
