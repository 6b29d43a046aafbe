package com.renbevo.video.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.SearchView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.renbevo.video.downloader.commons.MediaFile;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class SearchTest extends AppTestBase {
	private TabActivity main;
	private SearchView search;
	private GridView grid;

	@Before
	public void openSearchTab() throws Exception {
		// Only titles holding every query word match, so "cats" finds the first two videos and
		// "piano" finds only the second. The second has both an 18.mp4 and a 43.webm file, which
		// gives the format dialog its two rows.
		video("cats0000001", "Funny cats compilation", 1024, "18.mp4");
		video("cats0000002", "Cats playing piano", 2048, "18.mp4", "43.webm");
		video("dogs0000003", "Dog training", 512, "18.mp4");
		main = mainScreen(0);
		search = find(main.getWindow().getDecorView(), SearchView.class);
		grid = (GridView) main.findViewById(R.id.gridView);
	}

	/**
	 * Grid items are MediaFile objects, so the cast fails if the adapter holds anything else.
	 */
	private String title(int position) {
		return ((MediaFile) grid.getAdapter().getItem(position)).getName();
	}

	@Test
	public void queryShowsTheMatchingVideosAndScrollingAsksForTheNextPage() throws Exception {
		// a live entry comes first: it has no duration, is left out, and the results after it show
		Files.write(new File(videos, "cats0000000.txt").toPath(), "title=Cats live\n".getBytes("UTF-8"));
		// The live entry's id sorts before cats0000001, so the server lists it first on the page;
		// the two real results must still show, in folder order.
		search.setQuery("cats", true);
		// With PAGE_SIZE 20, all matches fit on page 1. The test still expects the app to ask for
		// page 2 of the same query, in the server's search_query=...&page= form.
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);

		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("Funny cats compilation", title(0));
		assertEquals("Cats playing piano", title(1));
		waitFor(() -> server.requests.stream().anyMatch(r -> r.contains("page=2")));
		assertTrue(server.requests.stream().anyMatch(r -> r.contains("search_query=cats&page=2")));
	}

	@Test
	public void anEmptyQueryDoesNothingAndAQueryWithNoMatchSaysSo() throws Exception {
		// An empty query must reach no server at all, and settle runs before requests is checked.
		search.setQuery("", true);
		settle();
		assertTrue(server.requests.isEmpty());

		// "zebra" matches no title, so the server returns an empty results list. The same message
		// should then appear in tvSearchText and as a toast.
		search.setQuery("zebra", true);
		TextView text = (TextView) main.findViewById(R.id.tvSearchText);
		waitFor(() -> "No result found".contentEquals(text.getText()));
		assertEquals("No result found", text.getText().toString());
		assertEquals("No result found", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutANetworkTheToastShows() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the connectivity check report no connection, so the app must
		// warn and send no request.
		shadowOf(cm).setActiveNetworkInfo(null);
		search.setQuery("cats", true);
		settle();
		assertEquals("Internet connection not available", ShadowToast.getTextOfLatestToast());
		assertTrue(server.requests.isEmpty());
	}

	@Test
	public void tappingAResultListsItsFormatsWithSizesAndARowsMenuShowsDetailsAndPreviews() throws Exception {
		search.setQuery("piano", true);
		// "piano" matches one title, so the grid has one child. Clicking it should start the
		// format dialog for a result, carrying the video's id.
		waitFor(() -> grid.getChildCount() == 1);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent options = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals("cats0000002", options.getStringExtra("videoId"));

		SearchDialogActivity dialog = Robolectric.buildActivity(SearchDialogActivity.class, options).setup().get();
		ListView list = (ListView) dialog.findViewById(R.id.list);
		// The wait covers row 1's size text so that both rows are filled before reading. Row 0 is
		// the 18.mp4 format, whose 2048 bytes show as 2.0 KiB (2048 / 1024).
		waitFor(() -> list.getChildCount() == 2
				&& ((TextView) list.getChildAt(1).findViewById(R.id.file_item_size)).length() > 0);
		assertEquals("Cats playing piano", ((TextView) dialog.findViewById(R.id.textTitle)).getText().toString());
		assertEquals("MP4 - 270p/360p", ((TextView) list.getChildAt(0).findViewById(R.id.file_list_item)).getText().toString());
		assertEquals("Size :2.0 KiB", ((TextView) list.getChildAt(0).findViewById(R.id.file_item_size)).getText().toString());
		assertEquals("WebM - 360p", ((TextView) list.getChildAt(1).findViewById(R.id.file_list_item)).getText().toString());

		// Each row's overflow button opens a popup, and Details and Preview are picked by their
		// labels.
		list.getChildAt(1).findViewById(R.id.row_do_more).performClick();
		clickPopupItem("Details");
		AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("About Cats playing piano",
				((TextView) details.findViewById(R.id.dialog_list_file_dom)).getText().toString());

		list.getChildAt(1).findViewById(R.id.row_do_more).performClick();
		clickPopupItem("Preview");
		Intent preview = shadowOf(dialog).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, preview.getAction());
		assertEquals("video/*", preview.getType());
		// The server builds file links from the request's Host header, so the preview keeps the
		// site's host even though the proxy served the page.
		assertEquals("http://www.youtube.com/videos/cats0000002.43.webm", preview.getDataString());
	}
}
