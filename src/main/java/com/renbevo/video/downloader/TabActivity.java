/*
 * Hosts the search, browser and downloads fragments in one container and switches among them with
 * action bar tabs. The selected fragment is shown and the others are hidden, not replaced. Links
 * in an intent, results from SearchDialogActivity and callbacks from WebSaveUtils each end by
 * selecting a tab. The browser fragment is reached through the fixed index TAB_BROWSER. The
 * fragments array must be filled in onCreate before any tab is selected, because the tab
 * callbacks, back handling and pause and resume hooks all index into it.
 */
package com.renbevo.video.downloader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;

import com.renbevo.video.downloader.commons.AppFactory;
import com.renbevo.video.downloader.commons.BookmarkListFactory;
import com.renbevo.video.downloader.commons.IWebSaveListener;
import com.renbevo.video.downloader.commons.STextItem;
import com.renbevo.video.downloader.commons.WebSaveUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The main screen: video search, the browser and the downloads, each a tab.
 */
public class TabActivity extends ActionBarActivity implements ActionBar.TabListener, IWebSaveListener {

	/** Offered the back key first; answers true when it leaves the key to the activity. */
	public interface IBackListener {
		boolean onBackPressed();
	}

	/**
	 * Tab positions, which also serve as indexes into fragments, so the tab order in onCreate must
	 * match the array order.
	 */
	private static final int TAB_SEARCH = 0, TAB_BROWSER = 1, TAB_DOWNLOADS = 2;
	/**
	 * Matches a v parameter whose value is exactly 11 word or dash characters; the lookahead
	 * rejects longer values, so "?v=abcdefghijk" yields "abcdefghijk" while "&v=abcdefghijkl"
	 * yields nothing.
	 */
	private static final Pattern VIDEO_ID = Pattern.compile("[?&]v=([\\w-]{11})(?![\\w-])");

	/**
	 * Indexed by tab position and filled once in onCreate.
	 */
	private Fragment[] fragments;

	/** The 11-character video id of a watch link, else null. */
	public static String getVideoId(String url) {
		// A null url gives null rather than reaching the matcher.
		if (url == null) {
			return null;
		}
		Matcher matcher = VIDEO_ID.matcher(url);
		// find takes the first qualifying v parameter anywhere in the url.
		return matcher.find() ? matcher.group(1) : null;
	}

	/**
	 * Does nothing when BookmarkListFactory has no instance yet.
	 */
	public static void refreshlist() {
		if (BookmarkListFactory.getInstance() != null) {
			BookmarkListFactory.getInstance().refreshlist();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab);
		TbeApplication.setTabActivity(this);
		BookmarkListFactory.init(this);
		// WebSaveUtils reports back through showList and onRefreshList below.
		WebSaveUtils.getInstance(this).setOnDownlUtilListener(this);

		fragments = new Fragment[] { TabFragment.getInstance(), WebBroswerFragment.getInstance(),
				BookmarkedFragment.getInstance() };
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// All three fragments are added hidden in one transaction; the selectTab call below then
		// shows one of them.
		for (Fragment fragment : fragments) {
			ft.add(R.id.container, fragment).hide(fragment);
		}
		ft.commit();

		ActionBar bar = getSupportActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// Tabs are added unselected (false), so no listener fires before the explicit selectTab
		// picks the starting tab.
		bar.addTab(bar.newTab().setText("Search").setTabListener(this), false);
		bar.addTab(bar.newTab().setText("Browser").setTabListener(this), false);
		bar.addTab(bar.newTab().setText("Downloads").setTabListener(this), false);
		// A launch that carries a data uri starts on the browser tab; any other launch starts on
		// search.
		bar.selectTab(bar.getTabAt(getIntent().getData() != null ? TAB_BROWSER : TAB_SEARCH));
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// The framework supplies this transaction and commits it, so show and hide here need no
		// commit.
		ft.show(fragments[tab.getPosition()]);
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		ft.hide(fragments[tab.getPosition()]);
	}

	/**
	 * Reselecting leaves the shown fragment as it is.
	 */
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	private void showTab(int position) {
		// selectTab fires onTabUnselected for the current tab and onTabSelected for the new one,
		// which swaps the visible fragment.
		getSupportActionBar().selectTab(getSupportActionBar().getTabAt(position));
	}

	private WebBroswerFragment browser() {
		return (WebBroswerFragment) fragments[TAB_BROWSER];
	}

	/** A link sent while the app runs opens in the browser tab. */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent current for later reads.
		setIntent(intent);
		if (intent.getData() != null) {
			showTab(TAB_BROWSER);
			// The "force" extra counts as false when the sender leaves it out.
			browser().openDownload(intent.getData(), intent.getBooleanExtra("force", false));
		}
	}

	@Override
	public void onBackPressed() {
		// The selected navigation index is the tab position, so this picks the fragment on screen.
		Fragment shown = fragments[getSupportActionBar().getSelectedNavigationIndex()];
		// A fragment without IBackListener gets the default back behaviour; a listener that
		// returns false keeps the key.
		if (!(shown instanceof IBackListener) || ((IBackListener) shown).onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		browser().onPauseWeb();
	}

	@Override
	protected void onResume() {
		super.onResume();
		browser().onResumeWeb();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 100 is the request code that downloadId uses; only a result whose data carries
		// downloads=true switches tabs.
		if (requestCode == 100 && data != null && data.getBooleanExtra("downloads", false)) {
			showTab(TAB_DOWNLOADS);
		}
	}

	/** Opens the format list of the video. */
	public void downloadId(String vId) {
		Intent in = new Intent(this, SearchDialogActivity.class);
		in.putExtra("videoId", vId);
		// Pairs with onActivityResult through request code 100.
		startActivityForResult(in, 100);
	}

	public void download(STextItem item) {
		WebSaveUtils.getInstance(this).startDownload(item);
	}

	/** The browser's Save As dialog. */
	public void showDownloadAlert(String filename, String url, String ext) {
		showTab(TAB_BROWSER);
		browser().showDownloadAlert(filename, url, ext);
	}

	public void showRateDialog() {
		new AlertDialog.Builder(this)
				.setTitle("Rate " + getString(R.string.app_name))
				.setMessage("Do you like the app? Please rate it.")
				.setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// "Rate now" opens the store page through AppFactory; "Later" only
						// dismisses.
						AppFactory.getInstance().onLike();
					}
				})
				.setNegativeButton("Later", null)
				.show();
	}

	@Override
	public void showList() {
		// WebSaveUtils calls this to bring the downloads tab forward.
		showTab(TAB_DOWNLOADS);
	}

	@Override
	public void onRefreshList() {
		// Routes the WebSaveUtils refresh to the shared list, if there is one.
		refreshlist();
	}
}
