/*
 * Each test puts one 256 KiB video on the test site, opens the main screen on tab 0, picks its
 * first format the way the user would and then works with the downloads list through each row's
 * popup menu. The saved file is named after the video's title and sits under TubeVideosDownloader
 * on external storage, and status() reads only the first list entry, so most tests rely on there
 * being one download. Between steps waitFor gives both the download thread and the main looper
 * time.
 */
package com.renbevo.video.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renbevo.video.downloader.commons.BookmarkHelper;
import com.renbevo.video.downloader.commons.BookmarkListFactory;
import com.renbevo.video.downloader.commons.IConstants;
import com.renbevo.video.downloader.commons.STextItem;
import com.renbevo.video.downloader.webs.DLMaps;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

public class DownloadsTest extends AppTestBase {
	private static final String ID = "cats0000002";
	private TabActivity main;
	private byte[] data;
	private File saved;

	@Before
	public void openMainScreen() throws Exception {
		data = video(ID, "Cats playing piano", 256 * 1024, "18.mp4");
		main = mainScreen(0);
		saved = new File(Environment.getExternalStorageDirectory(), "TubeVideosDownloader/Cats playing piano.mp4");
	}

	/** Opens the video's format list, runs the step, chooses the first format and hands the result back. */
	private void choose(Runnable beforeChoosing) throws Exception {
		main.downloadId(ID);
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		SearchDialogActivity formats = Robolectric.buildActivity(SearchDialogActivity.class, request.intent).setup().get();
		ListView list = (ListView) formats.findViewById(R.id.list);
		waitFor(() -> list.getChildCount() > 0
				&& ((TextView) list.getChildAt(0).findViewById(R.id.file_item_size)).length() > 0);
		beforeChoosing.run();
		list.getChildAt(0).performClick();
		shadowOf(main).receiveResult(request.intent, shadowOf(formats).getResultCode(), shadowOf(formats).getResultIntent());
	}

	private String status() {
		// Null before any entry exists, which the waitFor checks treat as not yet.
		return BookmarkListFactory.itemsList.isEmpty() ? null : BookmarkListFactory.itemsList.get(0).getStatus();
	}

	private void saveCompleted() throws Exception {
		choose(() -> { });
		waitFor(() -> "Completed".equals(status()));
	}

	/** Opens the menu of the download's row and clicks the item. */
	private void menu(String item) throws Exception {
		ListView list = (ListView) main.findViewById(R.id.list);
		// Exactly one row, so the click lands on this test's download.
		waitFor(() -> list.getChildCount() == 1);
		list.getChildAt(0).performClick();
		clickPopupItem(item);
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void choosingAFormatSavesTheFileAndListsItAsCompleted() throws Exception {
		saveCompleted();

		// Finishing a save moves the screen to tab 2, the downloads list.
		assertEquals(2, main.getSupportActionBar().getSelectedNavigationIndex());
		assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
		ListView list = (ListView) main.findViewById(R.id.list);
		waitFor(() -> list.getChildCount() == 1);
		assertEquals("Completed", ((TextView) list.getChildAt(0).findViewById(R.id.row_status)).getText().toString());
		assertEquals("256.0 KiB", ((TextView) list.getChildAt(0).findViewById(R.id.row_size)).getText().toString());
		// The thumbnail is copied into the app's private thumbs folder under the video id.
		assertTrue(new File(main.getDir("thumbs", Context.MODE_PRIVATE), ID + ".png").length() > 0);
	}

	@Test
	public void pausingShowsThePausedDownloadAndResumingCompletesTheSameFile() throws Exception {
		// Slows the site so the download is still running when Pause is clicked.
		server.chunkDelayMillis = 60;
		choose(() -> { });
		// Waiting for a recorded size makes sure some bytes are on disk before the pause.
		waitFor(() -> "In progress".equals(status()) && !DLMaps.mDownloadSizeMap.isEmpty());
		menu("Pause");
		// The cancelled task reaches FINISHED only after its thread returns, so the partial file's
		// length is final.
		waitFor(() -> "Paused".equals(status()) && DLMaps.dtMap.values().iterator().next().getStatus() == android.os.AsyncTask.Status.FINISHED);
		File partial = new File(saved.getPath() + ".download");
		long pausedAt = partial.length();
		// Part of the video is in the .download file, and nothing has the final name yet.
		assertTrue(pausedAt > 0 && pausedAt < data.length);
		assertFalse(saved.exists());

		server.chunkDelayMillis = 0;
		menu("Resume");
		waitFor(() -> "Completed".equals(status()));
		// The site logged a range request starting at the paused length, so the resume appended to
		// the partial file rather than starting over.
		assertTrue(server.requests.contains("/videos/" + ID + ".18.mp4 bytes=" + pausedAt + "-"));
		assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
		// The rename on completion leaves no .download file.
		assertFalse(partial.exists());
	}

	@Test
	public void deleteRemovesTheFileAndTheEntry() throws Exception {
		saveCompleted();
		menu("Delete");
		confirm();
		waitFor(() -> BookmarkListFactory.itemsList.isEmpty());
		assertFalse(saved.exists());
		assertEquals("{}", BookmarkHelper.readBookMarkFile());
	}

	@Test
	public void removeFromDownloadsKeepsTheFile() throws Exception {
		saveCompleted();
		menu("Remove from downloads");
		confirm();
		waitFor(() -> BookmarkListFactory.itemsList.isEmpty());
		assertTrue(saved.exists());
	}

	@Test
	public void renameRenamesTheFileAndTheListShowsTheNewName() throws Exception {
		saveCompleted();
		menu("Rename");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.input_filename)).setText("My cats");
		confirm();
		// The typed name gets the file's .mp4 extension added.
		waitFor(() -> "My cats.mp4".equals(BookmarkListFactory.itemsList.get(0).getFilename()));

		File renamed = new File(saved.getParent(), "My cats.mp4");
		assertArrayEquals(data, Files.readAllBytes(renamed.toPath()));
		assertFalse(saved.exists());
		assertEquals("Completed", status());
	}

	@Test
	public void shareAndPlayHandTheFileToAChooser() throws Exception {
		saveCompleted();
		menu("Share");
		Intent share = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
		// Share sends the file's URI as a stream; Play sets it as the intent data.
		assertEquals(Uri.fromFile(saved), send.getParcelableExtra(Intent.EXTRA_STREAM));

		menu("Play");
		Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, play.getAction());
		assertEquals(Uri.fromFile(saved), ((Intent) play.getParcelableExtra(Intent.EXTRA_INTENT)).getData());
	}

	@Test
	public void detailsShowItsDialogAndDownloadAgainOpensTheFormatList() throws Exception {
		saveCompleted();
		menu("Details");
		AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("256.0 KiB", ((TextView) details.findViewById(R.id.dialog_list_filesize)).getText().toString());
		details.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// Download again reopens the format list for the same video id.
		menu("Download again");
		Intent formats = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(SearchDialogActivity.class.getName(), formats.getComponent().getClassName());
		assertEquals(ID, formats.getStringExtra("videoId"));
	}

	@Test
	public void aLinkThatAnswers404EndsAsFailed() throws Exception {
		// The file goes after the format list is built, so the download's request gets a 404,
		// which DownloadAsyncTask returns as an IOException.
		choose(() -> new File(videos, ID + ".18.mp4").delete());
		waitFor(() -> "Failed".equals(status()));
		assertEquals("Failed", status());
	}

	@Test
	public void aLostConnectionLeavesTheDownloadPausedToResume() throws Exception {
		// A refused connection also reaches errorDownload as an IOException, yet the entry ends
		// Paused, not Failed.
		choose(() -> server.stop());
		waitFor(() -> "Paused".equals(status()));
		assertEquals("Paused", status());
		// Started again so stopSite has a running server to stop.
		server.start();
	}

	@Test
	public void theListIsInFileNameOrderWithEachStatusShown() throws Exception {
		String dir = saved.getParent();
		// Written straight into the bookmark file, out of name order; statuses stored as
		// COMPLETED, FAILED and IN_PROGRESS show as Completed, Failed and In progress.
		BookmarkHelper.addEntryToJsonFile(main, "3", "VIDEO", ID, 0, "COMPLETED", dir, "b.mp4", "b", ".mp4", "1 KiB", false, "1:00");
		BookmarkHelper.addEntryToJsonFile(main, "1", "VIDEO", ID, 0, "FAILED", dir, "A.mp4", "A", ".mp4", "-", false, "1:00");
		BookmarkHelper.addEntryToJsonFile(main, "2", "VIDEO", ID, 0, "IN_PROGRESS", dir, "c.mp4", "c", ".mp4", "-", false, null);
		// an entry written without its size still lines up with the others
		JSONObject all = new JSONObject(BookmarkHelper.readBookMarkFile());
		all.getJSONObject("1").remove(IConstants.JSON_DATA_SIZE);
		Files.write(TbeApplication.JSON_FILE.toPath(), all.toString().getBytes("UTF-8"));
		TabActivity.refreshlist();
		waitFor(() -> BookmarkListFactory.itemsList.size() == 3);

		String[] names = new String[3];
		for (int i = 0; i < 3; i++) {
			STextItem item = BookmarkListFactory.itemsList.get(i);
			names[i] = item.getFilename() + " " + item.getStatus();
		}
		// Sorted by file name, not by id or insertion order.
		assertArrayEquals(new String[] { "A.mp4 Failed", "b.mp4 Completed", "c.mp4 In progress" }, names);
		// a download in progress that no task runs is marked paused once the wait runs out
		waitFor(() -> "Paused".equals(BookmarkListFactory.itemsList.get(2).getStatus()));
		assertEquals("Paused", BookmarkListFactory.itemsList.get(2).getStatus());
	}
}
