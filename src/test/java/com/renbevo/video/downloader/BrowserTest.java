/*
 * Drives the browser tab by calling the WebView's client and JavaScript interface directly, since
 * the shadow WebView runs no page, and checks what the app does with typed addresses, menu items,
 * video links, script-reported sources and custom link schemes. Video files come from the test
 * site, whose /videos/ path serves files of the test folder. Each test opens a fresh main screen
 * on tab 1 through openBrowser.
 */
package com.renbevo.video.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renbevo.video.downloader.commons.BookmarkListFactory;
import com.renbevo.video.downloader.web.MyJavascriptInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;

public class BrowserTest extends AppTestBase {
	/**
	 * The site serves clip.mp4 from the videos folder, so tests put a file there before tapping
	 * this link.
	 */
	private static final String CLIP = "http://videos.example/videos/clip.mp4";
	private TabActivity main;
	private WebView web;

	private void openBrowser() {
		main = mainScreen(1);
		web = (WebView) main.findViewById(R.id.webview);
	}

	private ShadowWebView page() {
		return shadowOf(web);
	}

	private String panelCount() {
		return ((TextView) main.findViewById(R.id.textVideoCount)).getText().toString();
	}

	/** A page link to a video file, as the user taps it; waits for the Save As dialog. */
	private AlertDialog tapVideoLink(String url) throws Exception {
		// Its return value is ignored; the test waits for the dialog the app shows.
		page().getWebViewClient().shouldOverrideUrlLoading(web, url);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void anAddressLoadsAndWordsSearch() throws Exception {
		openBrowser();
		EditText address = (EditText) main.findViewById(R.id.search);
		address.setText("videos.example/page.html");
		address.onEditorAction(EditorInfo.IME_ACTION_GO);
		assertEquals("http://videos.example/page.html", page().getLastLoadedUrl());

		address.setText("cute cats");
		address.onEditorAction(EditorInfo.IME_ACTION_GO);
		assertEquals("https://www.google.com/search?oe=UTF-8&q=cute+cats", page().getLastLoadedUrl());
	}

	@Test
	public void backForwardAndFindWorkFromTheMenu() throws Exception {
		openBrowser();
		// These entries give the WebView pages to go back and forward between; each menu item is
		// checked to call its method once.
		page().pushEntryToHistory("http://videos.example/a.html");
		page().pushEntryToHistory("http://videos.example/b.html");
		shadowOf(main).clickMenuItem(R.id.action_back);
		assertEquals(1, page().getGoBackInvocations());
		shadowOf(main).clickMenuItem(R.id.action_forward);
		assertEquals(1, page().getGoForwardInvocations());

		shadowOf(main).clickMenuItem(R.id.action_find);
		AlertDialog find = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Find in page", shadowOf(find).getTitle().toString());
		assertEquals("Search", find.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// The test passes if clicking Search and running the looper throw nothing.
		find.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	@Test
	public void videoLinksAndScriptSourcesAppearInThePanelWithTheirSizes() throws Exception {
		video("cats0000001", "Cats", 256 * 1024, "18.mp4");
		// The same bytes under a second name, so the tapped link and the script source are two
		// videos of one size.
		Files.copy(new File(videos, "cats0000001.18.mp4").toPath(), new File(videos, "clip.mp4").toPath());
		openBrowser();
		// an ordinary page whose address holds a video extension's letters is no video
		page().getWebViewClient().shouldOverrideUrlLoading(web, "http://blogg.example/mpg.html");
		assertTrue(TbeApplication.historyList.isEmpty());
		tapVideoLink(CLIP);
		// The count updates at once; the panel's rows come later.
		assertEquals("1", panelCount());
		ListView panel = (ListView) main.findViewById(R.id.downloadableList);
		waitFor(() -> panel.getChildCount() == 1);
		// 262144 bytes show in the panel as 256 kB, unlike the downloads list's 256.0 KiB.
		assertEquals("256 kB", ((TextView) panel.getChildAt(0).findViewById(R.id.tv_dl_size)).getText().toString());

		((MyJavascriptInterface) page().getJavascriptInterface("MyJavascriptInterface"))
				.onVideoSrcItercept("http://videos.example/videos/cats0000001.18.mp4");
		waitFor(() -> "2".equals(panelCount()));
		assertEquals("2", panelCount());
		assertEquals("Videos Found", ((TextView) main.findViewById(R.id.textVideoFound)).getText().toString());

		waitFor(() -> panel.getChildCount() == 2);
		// Clearing one row leaves one, and clear all empties the panel, neither touching the
		// history list.
		panel.getChildAt(0).findViewById(R.id.itemClear).performClick();
		settle();
		assertEquals("1", panelCount());
		main.findViewById(R.id.clearAll).performClick();
		settle();
		assertEquals("0", panelCount());
		assertTrue(TbeApplication.historyList.isEmpty());
	}

	@Test
	public void saveAsDownloadsTheFileIntoTheDownloadsListAndPreviewHandsItToAChooser() throws Exception {
		byte[] data = video("cats0000001", "Cats", 256 * 1024, "18.mp4");
		Files.write(new File(videos, "clip.mp4").toPath(), data);
		openBrowser();
		AlertDialog saveAs = tapVideoLink(CLIP);
		// The neutral button previews, handing the link itself to a chooser without downloading.
		saveAs.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		settle();
		Intent preview = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, preview.getAction());
		assertEquals(CLIP, ((Intent) preview.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());

		saveAs = tapVideoLink(CLIP);
		// The name field starts as the link's last segment without its extension.
		assertEquals("clip", ((EditText) saveAs.findViewById(R.id.input_filename)).getText().toString());
		((EditText) saveAs.findViewById(R.id.input_filename)).setText("my clip");
		saveAs.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !BookmarkListFactory.itemsList.isEmpty()
				&& "Completed".equals(BookmarkListFactory.itemsList.get(0).getStatus()));

		// The .mp4 is added to the typed name, the screen moves to tab 2 and the file lands under
		// TubeVideosDownloader on external storage.
		assertEquals(2, main.getSupportActionBar().getSelectedNavigationIndex());
		assertEquals("my clip.mp4", BookmarkListFactory.itemsList.get(0).getFilename());
		File saved = new File(Environment.getExternalStorageDirectory(), "TubeVideosDownloader/my clip.mp4");
		assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
		// A saved link leaves the panel.
		assertEquals("0", panelCount());
	}

	@Test
	public void theVideoSiteShowsTheBlockedPageUntilTheCheckEnablesIt() throws Exception {
		openBrowser();
		// With TbeApplication.enable false a watch link is replaced by the bundled
		// no_youtube.html; both asset variants link to showmessage:, which the last test covers.
		page().getWebViewClient().shouldOverrideUrlLoading(web, "http://www.youtube.com/watch?v=cats0000001");
		assertEquals("file:///android_asset/no_youtube.html", page().getLastLoadedUrl());
		assertTrue(new String(Files.readAllBytes(new File("src/main/assets/no_youtube.html").toPath())).contains("href=\"showmessage:"));
		assertTrue(new String(Files.readAllBytes(new File("src/main/assets/no_youtube1.html").toPath())).contains("href=\"showmessage:"));
	}

	@Test
	public void onceEnabledTheDownloadButtonOpensTheWatchPagesFormatList() throws Exception {
		TbeApplication.enable = true;
		openBrowser();
		// Once enabled the client returns false, so the WebView loads the page itself; the
		// download button then starts the format list for the v= id of the loaded page.
		assertTrue(!page().getWebViewClient().shouldOverrideUrlLoading(web, "http://www.youtube.com/watch?v=cats0000001"));
		web.loadUrl("http://www.youtube.com/watch?v=cats0000001");
		main.findViewById(R.id.download).performClick();
		Intent formats = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(SearchDialogActivity.class.getName(), formats.getComponent().getClassName());
		assertEquals("cats0000001", formats.getStringExtra("videoId"));
	}

	@Test
	public void mailtoAndShowmessageLinksDoWhatTheyOffer() throws Exception {
		openBrowser();
		// mailto: starts an activity with the link as its data.
		page().getWebViewClient().shouldOverrideUrlLoading(web, "mailto:someone@example.org");
		Intent mail = shadowOf(main).getNextStartedActivity();
		assertEquals("mailto:someone@example.org", mail.getDataString());

		// showmessage:contact starts a chooser wrapping a send intent.
		page().getWebViewClient().shouldOverrideUrlLoading(web, "showmessage:contact");
		Intent contact = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, ((Intent) contact.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		// With isFb set, showmessage:rate opens the store page, started from the application
		// rather than the activity, so the application's shadow records it.
		TbeApplication.isFb = true;
		page().getWebViewClient().shouldOverrideUrlLoading(web, "showmessage:rate");
		Intent store = shadowOf(main.getApplication()).getNextStartedActivity();
		assertEquals("https://play.google.com/store/apps/details?id=com.renbevo.video.downloader", store.getDataString());
	}
}
